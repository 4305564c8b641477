/*
 * Feeds a sticky-header photo grid in which each item is a ClassifiedPhoto. listtype chooses how
 * headers are keyed: 0 groups by date, and any other value groups by administrative area. getView
 * binds a thumbnail and, outside view mode, a selection mark read from the shared MySubjects
 * singleton. getHeaderId supplies the key that groups items under a header, and getHeaderView
 * renders that header's text. Thumbnails load through ImageLoader, except remote GIFs, which go
 * through ImageUtils.
 */
package cn.fentelin.ufile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.imageloader.ImageLoader;
import cn.fentelin.imageloader.RequestImageEntity;
import cn.fentelin.ufile.R;
import cn.fentelin.ufile.model.ClassifiedPhoto;
import cn.fentelin.ufile.subject.MySubjects;
import cn.fentelin.ufile.util.DensityUtil;
import cn.fentelin.ufile.util.FileUtil;
import cn.fentelin.ufile.util.ImageUtils;
import cn.fentelin.ufile.util.ScreenUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.widgets.viewgroups.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.Calendar;
import java.util.List;

public class AdapterCategoryPhoto extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
    private List<ClassifiedPhoto> photos;
    private Context mContext;
    /**
     * The year is read once in the constructor. An adapter kept alive across a new year therefore
     * still treats the old year as the current one.
     */
    private Calendar calendar = Calendar.getInstance();
    private int currentYear;
    private String[] monthNames;
    private String[] dayNames;
    private String formatMonthDay;
    private String formatYearMonthDay;
    private int requiredPicWidth;
    private boolean shouldLoadBitmapAsync = true;
    private int listtype;
    /**
     * This constructor leaves listtype at its default of 0, so headers group by date.
     */
    public AdapterCategoryPhoto(Context context, List<ClassifiedPhoto> photos) {
        this.photos = photos;
        mContext = context;
        currentYear = calendar.get(Calendar.YEAR);
        monthNames = mContext.getResources().getStringArray(R.array.month_name);
        dayNames = mContext.getResources().getStringArray(R.array.day_name);
        formatMonthDay = mContext.getResources().getString(R.string.classify_format_month_day);
        formatYearMonthDay = mContext.getResources().getString(R.string.classify_format_year_month_day);
        // The width is a quarter of the screen, for example 270 px on a screen 1080 px wide.
        requiredPicWidth = ScreenUtil.getScreenWidth(context) / 4;
    }

    public AdapterCategoryPhoto(Context context, List<ClassifiedPhoto> photos,int listtype) {
        this.photos = photos;
        mContext = context;
        this.listtype = listtype;
        currentYear = calendar.get(Calendar.YEAR);
        monthNames = mContext.getResources().getStringArray(R.array.month_name);
        dayNames = mContext.getResources().getStringArray(R.array.day_name);
        formatMonthDay = mContext.getResources().getString(R.string.classify_format_month_day);
        formatYearMonthDay = mContext.getResources().getString(R.string.classify_format_year_month_day);
        requiredPicWidth = ScreenUtil.getScreenWidth(context) / 4;
    }

    /**
     * A new listtype changes both getHeaderId and getHeaderView. It shows only when the grid next
     * asks for header ids and header views.
     */
    public void setListtype(int listtype) {
        this.listtype = listtype;
    }

    class ViewHolder {
        ImageView iv_photo;
        ImageView iv_selected;
    }

    @Override
    public int getCount() {
        // A null list reports zero items.
        return photos == null ? 0 : photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_category_photo, null);
            holder = new ViewHolder();
            holder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
            holder.iv_selected = (ImageView) convertView.findViewById(R.id.iv_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AbsFile absFile = photos.get(position).getAbsFile();
        // view mode: normal browsing, no selection marks
        if (MySubjects.getInstance().getModeSubject().getMode() == MySubjects.ModeSubject.MODE_VIEW) {
            holder.iv_selected.setVisibility(View.GONE);
        } else {
            holder.iv_selected.setVisibility(View.VISIBLE);
            // contains relies on AbsFile equality to find this file among the selected ones.
            if (MySubjects.getInstance().getSelectFileSubject().getSelectedFiles().contains(absFile)) {
                holder.iv_selected.setSelected(true);
            } else {
                holder.iv_selected.setSelected(false);
            }
        }
        // Only GIFs on a remote server go through ImageUtils.bind. Every other file, local GIFs
        // included, gets a RequestImageEntity passed to ImageLoader.
        if (absFile.getAttachedServer() instanceof AbsRemoteServer && FileUtil.getFileExtensionChar(absFile).equals(".gif")) {
            ImageUtils.getInstance().bind(mContext, absFile, holder.iv_photo);
        } else {
            RequestImageEntity entity = new RequestImageEntity();
            entity.imageView = holder.iv_photo;
            entity.server = absFile.getAttachedServer();
            entity.path = absFile.getFullPath();
            // Both sides request twice the value that DensityUtil.dip2px returns for 40, whatever
            // the cell's actual size.
            entity.reqHeight = DensityUtil.dip2px(mContext, 40.0F) * 2;
            entity.reqWidth = DensityUtil.dip2px(mContext, 40.0F) * 2;
            entity.loadingResId = R.drawable.list_file_photo;
            entity.fileName = absFile.getFileName();
            entity.fileTime = absFile.getFileTime();
            // The request identifier is stored both as the plain tag and under R.id.imageView.
            // Code that reads either tag key therefore sees which request the view now belongs to.
            holder.iv_photo.setTag(entity.getIdentifier());
            holder.iv_photo.setTag(R.id.imageView, entity.getIdentifier());
            ImageLoader.getInstance().bindBitmap(entity);
        }
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TextView tv_day = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.header_category_photo, null);
            tv_day = (TextView) convertView.findViewById(R.id.tv_day);
            convertView.setTag(tv_day);
        } else {
            tv_day = (TextView) convertView.getTag();
        }

        // In area mode, the header shows getAdminArea as it is and skips date formatting.
        if (listtype != 0) {
            tv_day.setText(photos.get(position).getAdminArea());
            return convertView;
        }
        // A photo from currentYear is formatted with month and day names only. An older photo also
        // passes its year as the first format argument.
        tv_day.setText(photos.get(position).getYear() == currentYear ? getFormatMonthDay(photos.get(position)) : getFormatYearMonthDay(photos.get(position)));
        return convertView;
    }

    private String getFormatMonthDay(ClassifiedPhoto photo) {
        // getMonth indexes monthNames directly, so it must lie within that array. getDayOfMonth is
        // 1-based, so day 1 maps to dayNames[0].
        return String.format(formatMonthDay, monthNames[photo.getMonth()], dayNames[photo.getDayOfMonth() - 1]);
    }

    private String getFormatYearMonthDay(ClassifiedPhoto photo) {
        return String.format(formatYearMonthDay, photo.getYear(), monthNames[photo.getMonth()], dayNames[photo.getDayOfMonth() - 1]);
    }

    public void setShouldLoadBitmapAsync(boolean shouldLoadBitmapAsync) {
        this.shouldLoadBitmapAsync = shouldLoadBitmapAsync;
    }

    /**
     * Items that return the same id here share a header. getHeaderView must render text consistent
     * with this key for the same listtype.
     */
    @Override
    public long getHeaderId(int position) {
        ClassifiedPhoto currentClassifyPhoto = photos.get(position);
       // In date mode the ClassifiedPhoto's own id is the key, so photos meant to share a date
       // header must share that id.
       if(listtype == 0){
           //时间日期分组
           return currentClassifyPhoto.getId();

       }else{
           //地区分组
           String name=currentClassifyPhoto.getAdminArea();
           // The whole area name is hashed, so areas that only share a prefix or a toneless pinyin
           // (山西, 陕西) get different headers.
           long groupName = 0;
           // The int hash code is widened to long, so area header ids lie within the int range,
           // negatives included.
           groupName = name.hashCode();
           return   groupName;
       }

    }
}
