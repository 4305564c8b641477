/*
 * Turns a coordinate into the administrative area name of the first geocoder match. It returns an
 * empty string when no geocoder is present, the lookup throws or returns null, nothing is found,
 * or the match has no area.
 */
package cn.fentelin.ufile.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GetAddressUtil {

//获得地理编码工具实例
    //根据坐标得到地址信息

    Context context;
    public GetAddressUtil(Context context){
        this.context=context;
    }
    /**
     * The method takes longitude first but passes latitude first to Geocoder.getFromLocation,
     * asking for at most one result.
     */
    public String getAddress(double longitude,double latitude){
        Geocoder geocoder = new Geocoder(context);
        boolean isP = Geocoder.isPresent();
        StringBuilder sb = new StringBuilder();
        if (isP) {
            List<Address> locationAddress = null;
            try {
                locationAddress = geocoder.getFromLocation(latitude, longitude, 1);
            } catch (IOException e) {
                locationAddress = new ArrayList<>();//若无法获取地址，则按空处理
                e.printStackTrace();
            }
            if (locationAddress == null) {
                locationAddress = new ArrayList<>();//若返回null，则按空处理
            }
            if (locationAddress != null&&locationAddress.size()>0) {
                Address address = locationAddress.get(0);
                // A null admin area is left out.
                if (address.getAdminArea() != null) {
                    sb.append(address.getAdminArea());
                }
            }
        }
        return sb.toString();
    }
};
