/*
 * Feeds a RecyclerView of picked images, adding one placeholder item at the end while fewer than
 * maxImgCount are picked. The placeholder shows the take-photo icon and acts as an add button.
 * setImages copies the list, appends the placeholder when there is room and records that in
 * isAdded. getImages strips the placeholder off again, and bind uses isAdded to draw the last row
 * as the add button. Clicks report the bound position to the listener, or -1 for the add button.
 */
package com.welteza.tezhicar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.welteza.tezhicar.R;
import com.welteza.tezhicar.bean.ImageItem;

import java.util.ArrayList;
import java.util.List;

public class ImagePickerAdapter extends RecyclerView.Adapter<ImagePickerAdapter.SelectedPicViewHolder> {
    private int maxImgCount;

    private LayoutInflater mInflater;
    private List<ImageItem> mData;
    private Context mContext;
    private OnRecyclerViewItemClickListener listener;
    /**
     * True when mData ends with the extra placeholder ImageItem, so the last index is not a real
     * image.
     */
    private boolean isAdded;

    /** 点击监听
     *
     */
    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }
    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.listener = listener;
    }

    //设置图片资源
    public void setImages(List<ImageItem> data) {
        mData = new ArrayList<>(data);
        // With maxImgCount 9: three images give four rows, the last being the add button; nine
        // images give nine rows and no add button.
        if (data.size() < maxImgCount) { //当前集合未达到最大图片选择数量
            mData.add(new ImageItem());
            isAdded = true;
        } else {
            isAdded = false;
        }
        notifyDataSetChanged();
    }

    //获取当前数据源
    public List<ImageItem> getImages() {
        if (isAdded) {
            // Drops the placeholder and returns a copy of the real images only.
            return new ArrayList<>(mData.subList(0, mData.size()-1));
        } else {
            return mData;
        }
    }


    public ImagePickerAdapter(Context context, List<ImageItem> data, int maxImgCount) {
        this.mContext = context;
        this.maxImgCount = maxImgCount;
        mInflater = LayoutInflater.from(mContext);
        // maxImgCount is set first because setImages compares against it.
        setImages(data);
    }

    @Override
    public SelectedPicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SelectedPicViewHolder(mInflater.inflate(R.layout.list_item_image, parent, false));
    }

    @Override
    public void onBindViewHolder(final SelectedPicViewHolder holder, final int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class SelectedPicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView iv_img;
        /**
         * Position handed to the listener; -1 marks the add button.
         */
        private int clickPosition;
        public SelectedPicViewHolder(View itemView) {
            super(itemView);
            iv_img = (ImageView) itemView.findViewById(R.id.iv_img);
        }

        public void bind(int i) {
            // Re-set on every bind; harmless, since the holder itself is the listener.
            itemView.setOnClickListener(this);
            ImageItem item = mData.get(i);
            // getItemCount includes the placeholder, so this matches only the appended add item.
            if (isAdded && i == (getItemCount()-1)) { //最后一个条目，且为可添加状态
                iv_img.setImageResource(R.mipmap.take_photo);
                clickPosition = -1;
            } else {

                RequestOptions options = new RequestOptions();
                options.placeholder(R.mipmap.take_photo);
                options.error(R.mipmap.take_photo);
                // Caches the transformed image on disk; the take-photo icon stands in while
                // loading and on error.
                options.diskCacheStrategy(DiskCacheStrategy.RESOURCE);
                Glide.with(mContext).load(item.path).apply(options).into(iv_img);

                clickPosition = i;
            }
        }

        @Override
        public void onClick(View v) {
            // Clicks before setOnItemClickListener is called are ignored.
            if(listener!=null){
                listener.onItemClick(v, clickPosition);
            }
        }
    }
}
