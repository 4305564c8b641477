/*
 * Two rows form a single choice between identifying the server by IP or by alias. The stored value
 * is applied when the view is created, and any value other than IP selects the alias row. On each
 * tap, onSelected clears the other row and writes the choice to Configurations at once; no
 * confirmation or save step exists. The tapped row's own selected mark is left to the selection
 * widget.
 */
package cn.fentelin.ufile.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.util.Configurations;
import cn.fentelin.widgets.controls.viewsettingitem.ViewSettingItemSelection;

public class FragmentSettingsIdentifier extends Fragment implements ViewSettingItemSelection.OnSelectedListener {

    private ViewSettingItemSelection item_ip, item_alias;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings_identifier, container, false);
        item_ip = (ViewSettingItemSelection) view.findViewById(R.id.setting_item_ip);
        item_alias = (ViewSettingItemSelection) view.findViewById(R.id.setting_item_alias);
        // Any stored value other than IP selects alias.
        if(Configurations.getServerIdentifier()  == Configurations.SERVER_IDENTIFY_IP){
            item_ip.setItemSelected(true);
            item_alias.setItemSelected(false);
        }
        else{
            item_ip.setItemSelected(false);
            item_alias.setItemSelected(true);
        }
        item_ip.setOnSelectedListener(this);
        item_alias.setOnSelectedListener(this);
        return view;
    }

    @Override
    public void onSelected(View view) {
        // Only the other row is cleared here. An id other than the two rows changes nothing.
        switch (view.getId()){
            case R.id.setting_item_ip:
                item_alias.setItemSelected(false);
                Configurations.setServerIdentifier(Configurations.SERVER_IDENTIFY_IP, getActivity());
                break;
            case R.id.setting_item_alias:
                item_ip.setItemSelected(false);
                Configurations.setServerIdentifier(Configurations.SERVER_IDENTIFY_ALIAS, getActivity());
                break;
        }
    }
}
