/*
 * Feeds a ListView with DeviceBean rows from a CopyOnWriteArrayList that stays shared with the
 * caller. Each row shows a stored rename from GalritiaDatabaseOpenHelper when one exists,
 * otherwise the ssid, plus edit, delete and select icons. Editing opens a dialog that writes the
 * new name to the row and to the database under the original ssid. Deleting drops the bean from
 * the list, refreshes the list, and then removes it from the database. The select icon only
 * mirrors bean.isSelect; nothing here changes that flag.
 */
package mediatek.android.IoTManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltavik.lightcontroller.R;
import com.galritia.lightcontroller.database.GalritiaDatabaseOpenHelper;

import java.util.concurrent.CopyOnWriteArrayList;

public class ResultAdapter extends BaseAdapter {
    private CopyOnWriteArrayList<DeviceBean> mDevices;
    private LayoutInflater mInflater;
    private Context mContext;
    private GalritiaDatabaseOpenHelper mHelper;
    /**
     * Builds one database helper per adapter and reuses it for every row's rename lookup and for
     * edits and deletes.
     */
    public ResultAdapter(Context context,CopyOnWriteArrayList<DeviceBean> devices){
        mContext = context;
        mInflater = LayoutInflater.from(context);
        setDevices(devices);
        mHelper = new GalritiaDatabaseOpenHelper(context);
    }
    
    /**
     * A null argument becomes an empty list, so getCount and getView never see null; otherwise the
     * caller's list is kept by reference. Because notifyDataSetChanged is not called here, the
     * caller must call it after swapping lists.
     */
    public void setDevices(CopyOnWriteArrayList<DeviceBean> devices){
        if( devices == null){
            mDevices = new CopyOnWriteArrayList<DeviceBean>();
        }else{
            mDevices = devices;
        }
    }
    
    /** 
     * 返回从dataSource查询到数据的列表Count
     */  
    @Override
    public int getCount() {
        return mDevices == null ? 0:mDevices.size();
    }

    @Override
    public Object getItem(int position){
        return mDevices == null ? null:mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes after any earlier row is deleted.
        return position;
    }

    /** 
     * 当Adapter初始化完成后，这个方法是决定ListView的面貌
     */ 
    @Override
    public View getView(final int postion, View convertView, ViewGroup parent) {
        //这里就是一些ListView view的初始化方法而已;
        ViewHolder holder;  
        // Inflates the row and looks up the four child views only for a new row; recycled rows
        // reuse the holder stored in their tag.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.galritia_wifi_sta_search_result_item_layout, null);
            holder.resultDeviceSsid = (TextView) convertView.findViewById(R.id.galritia_wifi_sta_search_ssid_text);
            holder.resultEditImg = (ImageView) convertView.findViewById(R.id.galritia_wifi_sta_search_result_edit_icon);
            holder.resultDeleteImg = (ImageView) convertView.findViewById(R.id.galritia_wifi_sta_search_result_delete_icon);
            holder.resultSelectImg = (ImageView) convertView.findViewById(R.id.galritia_wifi_sta_search_result_select_icon);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        //利用holder设置参数
        final DeviceBean bean = mDevices.get(postion);
        // Looks the rename up by the original ssid on every bind; a null or empty result falls
        // back to the raw ssid.
        String ssid_temp = mHelper.getScanResultRename(bean.ssid);
        if(!TextUtils.isEmpty(ssid_temp)){
            holder.resultDeviceSsid.setText(ssid_temp);
        }else{
            holder.resultDeviceSsid.setText(bean.ssid);
        }
        final ViewHolder viewHolder = holder; 
        // Listeners are set again on every bind, so a recycled row's icons always act on the bean
        // now shown, not the one it displayed before.
        holder.resultEditImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog =new AlertDialog.Builder(mContext).setTitle(R.string.galritia_dialog_title_rename_light);
                final EditText text = new EditText(mContext);
                dialog.setView(text);
                dialog.setPositiveButton(R.string.galritia_dialog_btn_positive, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Blank input saves nothing; otherwise the row text updates at once and
                        // the rename is stored keyed by the unchanged bean.ssid, which is the key
                        // the lookup above reads on the next bind.
                        if(!TextUtils.isEmpty(text.getText())){
                            viewHolder.resultDeviceSsid.setText(text.getText());
                            String mNewSSID = text.getText().toString();
                            mHelper.insertScanRenameData(bean.ssid, mNewSSID);
                        }
                        dialog.dismiss();
                    }
                });
                dialog.setNegativeButton(R.string.galritia_dialog_btn_negtive, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        holder.resultDeleteImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DeviceBean defines no equals, so remove matches this exact object; the list
                // refreshes before the database row is deleted.
                mDevices.remove(bean);
                notifyDataSetChanged();
                mHelper.deleteSingleScanResult(bean);
            }
        });
        Log.i("yy","bean.isSelect = "+bean.isSelect);
        // Both branches set a drawable from isSelect, so a recycled row never keeps the previous
        // row's icon.
        if(bean.isSelect){
            holder.resultSelectImg.setImageResource(R.drawable.galritia_wifi_sta_search_result_select_icon);
        }else{
            holder.resultSelectImg.setImageResource(R.drawable.galritia_wifi_sta_search_result_unselect_icon);
        }
        return convertView;
    }
    
    private class ViewHolder{
        public TextView resultDeviceSsid;
        public ImageView resultEditImg;
        public ImageView resultDeleteImg;
        public ImageView resultSelectImg;
    }
}
