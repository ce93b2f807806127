/*
 * Shows a list of ImageModel items in a RecyclerView, one image card per item, with images loaded
 * through Glide. A pro badge is shown on each card depending on the access level passed in and the
 * stored user subscription. Taps on an image go to the supplied ItemClickListener along with the
 * item's position.
 */
package com.zalvavik.zalvavik.module.home.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.app.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalvavik.zalvavik.base.BaseActivity;
import com.zalvavik.zalvavik.module.home.model.ImageModel;
import com.zalvavik.zalvavik.utils.ItemClickListener;
import com.zalvavik.zalvavik.utils.PreferenceKeeper;

import java.util.List;

public class AdapterCategoryImages extends RecyclerView.Adapter<AdapterCategoryImages.CustomViewHolder> {

    private BaseActivity mContext;
    private ItemClickListener itemClickListener;
    private List<ImageModel> imagesList;
    private int accessTo;

    public AdapterCategoryImages(BaseActivity context, List<ImageModel> images, ItemClickListener clickListener, int accessTo) {
        mContext = context;
        imagesList = images;
        this.accessTo = accessTo;
        this.itemClickListener = clickListener;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is a layout resource id, because getItemViewType returns the layout itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new CustomViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(AdapterCategoryImages.CustomViewHolder holder, final int position) {
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.placeholder);
        requestOptions.error(R.drawable.placeholder);

        // The thumbnail is used first, then the full image. If both are empty, the view is cleared
        // so a recycled holder does not keep showing an earlier item's picture.
        if (!TextUtils.isEmpty(imagesList.get(position).getImage_thumbnail())) {
            Glide.with(mContext).setDefaultRequestOptions(requestOptions).load(imagesList.get(position).getImage_thumbnail()).into(holder.ivCategory);
        } else if (!TextUtils.isEmpty(imagesList.get(position).getImage())) {
            Glide.with(mContext).setDefaultRequestOptions(requestOptions).load(imagesList.get(position).getImage()).into(holder.ivCategory);
        } else {
            Glide.with(mContext).clear(holder.ivCategory);
        }

        // Both branches set visibility because holders are reused, so a badge left visible by an
        // earlier item must be hidden again.
        if(accessTo == 2 && PreferenceKeeper.Companion.getInstance().getUserSubscription() == 1){
            holder.ivPro.setVisibility(View.VISIBLE);
        }else{
            holder.ivPro.setVisibility(View.GONE);
        }

        // The lambda captures the position at bind time. It can become stale if items are inserted
        // or removed without rebinding.
        holder.ivCategory.setOnClickListener(v -> {
            itemClickListener.onItemClickListener(v, position);
        });
    }

    @Override
    public int getItemCount() {
        return imagesList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every item uses the same staggered-grid layout, so only one view type exists.
        return R.layout.inflater_images_staggered_grid;
    }

    static class CustomViewHolder extends RecyclerView.ViewHolder {
        ImageView ivCategory;
        ImageView ivPro;
        CardView cvMain;

        CustomViewHolder(View itemView, int viewType) {
            super(itemView);
            ivCategory = itemView.findViewById(R.id.iv_images);
            ivPro = itemView.findViewById(R.id.iv_pro);
        }
    }
}
