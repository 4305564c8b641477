package cn.fentelin.ufile.model;

import android.widget.ImageView;

/**
 * An image to show: in the photo viewer by name and time, or while its download is awaited
 * (ImageUtils) with the view to fill and the local path. Two models are equal when name and
 * size are.
 */
public class ImageShowModel {
    private String fileName;
    private long fileTime;
    private ImageView imageView;
    private String filePath;
    private long fileSize;

    public ImageShowModel(String fileName, long fileTime) {
        this.fileName = fileName;
        this.fileTime = fileTime;
    }

    public ImageShowModel(String fileName, ImageView imageView, String filePath, long fileSize) {
        this.fileName = fileName;
        this.imageView = imageView;
        this.filePath = filePath;
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ImageShowModel)) {
            return false;
        }
        ImageShowModel other = (ImageShowModel) o;
        return fileSize == other.fileSize && fileName.equals(other.fileName);
    }

    @Override
    public int hashCode() {
        return fileName.hashCode() * 31 + (int) fileSize;
    }
}
