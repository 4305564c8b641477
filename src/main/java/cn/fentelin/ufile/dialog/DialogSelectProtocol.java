/*
 * Shows a checklist dialog of five protocol codes, all selected at the start, and hands the chosen
 * codes back through ProtocolSelectCallback when the user confirms. The data array is the only
 * selection state. Row taps, the select-all text and setSelectedProtocols all flip its isSelected
 * flags, then call onSelectionChanged. That call recomputes the all-selected flag, the select-all
 * label and whether confirm is enabled, and the adapter redraws each row's check icon from the
 * same array. onSelectionChanged touches views made in initView, so any call that reaches it needs
 * onCreate to have run first.
 */
package cn.fentelin.ufile.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.fentelin.ufile.R;
import cn.fentelin.unetworking.transport.protocol.IProtocol;

import java.util.Arrays;

public class DialogSelectProtocol extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * The order here is the order of rows in the list and of codes in the array passed to
     * onSelect. Each entry starts selected.
     */
    final ProtocolBean[] data = {
            new ProtocolBean(1300),
            new ProtocolBean(1100),
            new ProtocolBean(1200),
            new ProtocolBean(1400),
            new ProtocolBean(1500)
    };

    private ListView lv_protocols;
    private ProtocolAdapter adapter;
    private TextView tv_select_all;
    /**
     * Starts true because every ProtocolBean is built selected; onSelectionChanged keeps it equal
     * to whether every entry is selected.
     */
    private boolean isAllSelected = true;
    private ProtocolSelectCallback callBack;
    private Button btn_cancel, btn_confirm;

    public DialogSelectProtocol(Context context) {
        super(context, R.style.customizedDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_protocol);
        initView();
        // Brings the select-all label and the enabled state of confirm in line with the current
        // flags before the first draw.
        onSelectionChanged();
    }

    private void initView() {
        tv_select_all = (TextView) findViewById(R.id.tv_select_all);
        tv_select_all.setOnClickListener(this);
        tv_select_all.setText(isAllSelected ? R.string.select_files_deselect_all : R.string.select_files_select_all);
        lv_protocols = (ListView) findViewById(R.id.lv_protocols);
        adapter = new ProtocolAdapter();
        lv_protocols.setAdapter(adapter);
        lv_protocols.setOnItemClickListener(this);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);
    }

    @Override
    public void show() {
        super.show();
    }


    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_select_all:
                // Toggles the whole list. When every row is selected, all are cleared; otherwise,
                // with none or only some selected, all are set, so a partial selection becomes a
                // full one.
                if (isAllSelected) {
                    for (ProtocolBean bean : data) {
                        bean.isSelected = false;
                    }
                } else {
                    for (ProtocolBean bean : data) {
                        bean.isSelected = true;
                    }
                }
                onSelectionChanged();
                adapter.notifyDataSetChanged();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_confirm:
                // Dismisses first, then reports the selection; with no callback set, confirm only
                // closes the dialog.
                dismiss();
                if (callBack != null) {
                    // Sized to five, the length of data, so it can hold every selected code.
                    // copyOf then trims it to the count found: with only 1100 and 1400 selected,
                    // index ends at 2 and the result is {1100, 1400} in list order.
                    int[] protocol = new int[5];
                    int index = 0;
                    for (ProtocolBean bean : data) {
                        if (bean.isSelected) {
                            protocol[index] = bean.protocol;
                            index++;
                        }
                    }
                    callBack.onSelect(Arrays.copyOf(protocol, index));
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes data directly because the adapter reports data.length rows in array
        // order.
        data[position].isSelected = !data[position].isSelected;
        onSelectionChanged();
        adapter.notifyDataSetChanged();
    }

    /**
     * Selects exactly the entries whose code appears in protocols and clears the rest. Codes not
     * in data are ignored, and duplicates have no extra effect. Call after the dialog is created,
     * since the closing onSelectionChanged updates its views.
     */
    public void setSelectedProtocols(int[] protocols) {
        for (ProtocolBean bean : data){
            bean.isSelected = false;
            for (int protocol : protocols){
                if (protocol == bean.protocol){
                    bean.isSelected = true;
                    break;
                }
            }
        }
        onSelectionChanged();
    }

    public void setCallBack(ProtocolSelectCallback callBack) {
        this.callBack = callBack;
    }

    void onSelectionChanged() {
        int count = 0;
        for (ProtocolBean bean : data) {
            if (bean.isSelected) {
                count++;
            }
        }
        // Example: four of five selected gives count 4, so the label offers select-all and confirm
        // stays enabled. Zero selected disables confirm, so onSelect is never handed an empty
        // array.
        isAllSelected = count == data.length;
        tv_select_all.setText(isAllSelected ? R.string.select_files_deselect_all : R.string.select_files_select_all);
        btn_confirm.setEnabled(count > 0);
    }

    class ProtocolBean {
        int protocol;
        boolean isSelected;

        ProtocolBean(int protocol) {
            this.protocol = protocol;
            this.isSelected = true;
        }
    }

    class ViewHolder {
        TextView tv_protocol;
        ImageView iv_select;
    }

    class ProtocolAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return data.length;
        }

        @Override
        public Object getItem(int position) {
            return data[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // When convertView is supplied, the recycled row's holder is reused from its tag; only
            // otherwise is a new row inflated and tagged.
            ViewHolder vh;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_select_protocol, null);
                vh = new ViewHolder();
                vh.tv_protocol = (TextView) convertView.findViewById(R.id.tv_protocol);
                vh.iv_select = (ImageView) convertView.findViewById(R.id.iv_select);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // The row text is the label IProtocol gives for the code, and the icon's selected
            // state mirrors isSelected.
            vh.tv_protocol.setText(IProtocol.getTypeStringByType(data[position].protocol));

            vh.iv_select.setSelected(data[position].isSelected);
            return convertView;
        }
    }

    public interface ProtocolSelectCallback {
        void onSelect(int[] protocols);
    }
}
