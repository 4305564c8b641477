/*
 * Wraps file entries with their capture date and an area name so photos can be grouped. The
 * three-argument generate reads GPS tags from each image's EXIF through exif2Loc and dms2Dbl,
 * turns the coordinates into an address via GetAddressUtil, and falls back to def_address. The
 * one-argument generate stores an empty area for every file instead. The constructor computes
 * year, month and day once from the file time, and the getters return those stored values.
 */
package cn.fentelin.ufile.model;

import android.location.Location;
import android.media.ExifInterface;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.ufile.R;
import cn.fentelin.ufile.application.BaseApplication;
import cn.fentelin.ufile.util.GetAddressUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.LocalServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ClassifiedPhoto {
  private AbsFile absFile;
  private String AdminArea;
  private int year, month, dayOfMonth;

  public ClassifiedPhoto (AbsFile absFile, String pos) {
    this.absFile = absFile;
    this.AdminArea = pos;
    initValues();
  }

  /**
   * Date.getYear counts from 1900 and getMonth is zero-based, so a file from 2 January 2020 stores
   * year 2020, month 0 and dayOfMonth 2.
   */
  private void initValues() {
    Date date = new Date(absFile.getFileTime());
    year = date.getYear() + 1900;
    month = date.getMonth();
    dayOfMonth = date.getDate();
  }

  public AbsFile getAbsFile() {
    return absFile;
  }

  public int getYear() {
    return year;
  }

  /**
   * An empty area name, as stored by the one-argument generate, is reported as the localized
   * "others" label, so photos without a place share one group.
   */
  public String getAdminArea()
  {
    if(AdminArea.length()>0)
    {
      return AdminArea;
    }
    else
    {
      return BaseApplication.getContext().getString(R.string.classify_others);
    }
  }

  public void setAdminArea(String areaName)
  {
    AdminArea= areaName;
  }

  public int getMonth() {
    return month;
  }

  public int getDayOfMonth() {
    return dayOfMonth;
  }

  /**
   * Packs the stored date into one int: for 2 January 2020 this is 2020*366 + 0*31 + 2 = 739322.
   */
  public int getId() {
    return year * 366 + month * 31 + dayOfMonth;
  }

  public static List<ClassifiedPhoto> generate(List<AbsFile> files, GetAddressUtil getAddressUtil, String def_address) {
    List<ClassifiedPhoto> out = new ArrayList<>();

    for (AbsFile file : files) {
      Location location = null;
      // Local files are read directly by their name path. For other servers the image loader is
      // asked for a local location of the image, and a null answer leaves the photo without
      // coordinates.
      if (file.getAttachedServer() instanceof LocalServer) {
        location = exif2Loc(file.getFullPath().namePath());
      } else {
        RequestImageEntity requestImageEntity = new RequestImageEntity();
        requestImageEntity.server = file.getAttachedServer();
        requestImageEntity.path = file.getFullPath();

        String imageUrl = ImageLoader.getInstance().getSDKImageLocation(requestImageEntity);
        if (imageUrl != null) {
          location = exif2Loc(imageUrl);
        }
      }

      ClassifiedPhoto photo;
      if (location != null) {
        // getAddress takes longitude first, then latitude. An empty result is handled the same way
        // as a missing location.
        String addr = getAddressUtil.getAddress(location.getLongitude(), location.getLatitude());
        if (addr.length() < 1) {
          addr = def_address;
        }
        photo = new ClassifiedPhoto(file, addr);
      } else {
        photo = new ClassifiedPhoto(file, def_address);
      }
      out.add(photo);
    }

    return out;
  }

  public static List<ClassifiedPhoto> generate(List<AbsFile> files) {
    List<ClassifiedPhoto> out = new ArrayList<>();

    for (AbsFile file : files) {
      out.add(new ClassifiedPhoto(file,""));
    }

    return out;
  }


  /**
   * Returns null when the file cannot be read or either coordinate fails to parse, because dms2Dbl
   * then yields 999.
   */
  public static Location exif2Loc(String imagePath) {
    String lat, lng, lat_ref, lng_ref;
    try {
      ExifInterface exif = new ExifInterface(imagePath);
      lat = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
      lng = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
      lat_ref = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
      lng_ref = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
    } catch (IOException e) {
      return null;
    }
    double longitude = dms2Dbl(lng);
    if (longitude > 180) return null;
    double latitude = dms2Dbl(lat);
    if (latitude > 180) return null;

    // EXIF stores only magnitudes; the S and W reference letters turn them into negative decimal
    // degrees.
    if (lat_ref != null && lat_ref.contains("S")) {
      latitude = -latitude;
    }
    if (lng_ref != null && lng_ref.contains("W")) {
      longitude = -longitude;
    }

    Location loc = new Location("exif");
    loc.setLatitude(latitude);
    loc.setLongitude(longitude);

    return loc;
  }

  /**
   * Parses the EXIF degrees,minutes,seconds form of three rationals: "30/1,15/1,3000/100" gives 30
   * + 15/60 + 30/3600 = 30.258333. A null or malformed string, or a missing part, lands in the
   * catch and returns 999, a value above 180 that exif2Loc treats as failure.
   */
  static double dms2Dbl(String dms) {
    double degrees = 999.0;// invalid data
    try {
      String[] DMS = dms.split(",", 3);

      String[] degParts = DMS[0].split("/", 2);
      degrees = new Double(degParts[0]) / new Double(degParts[1]);

      String[] minParts = DMS[1].split("/", 2);
      degrees += new Double(minParts[0]) / new Double(minParts[1]) / 60;

      String[] secParts = DMS[2].split("/", 2);
      degrees += new Double(secParts[0]) / new Double(secParts[1]) / 3600;
    } catch (Exception e) {
      degrees = 999.0;
    }
    return degrees;
  }
}
