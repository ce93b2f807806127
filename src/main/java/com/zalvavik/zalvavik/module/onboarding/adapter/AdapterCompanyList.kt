/*
 * Adapter for a RecyclerView of companies: onCreateViewHolder inflates a row and looks up its two
 * views once, onBindViewHolder fills and wires them for each position, and getItemCount decides
 * how many binds happen.
 */
package com.zalvavik.zalvavik.module.onboarding.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.app.R
import com.zalvavik.zalvavik.module.onboarding.model.CompanyListModel
import com.zalvavik.zalvavik.utils.ItemClickListener
import com.zalvavik.zalvavik.view.CustomTextView

import java.util.ArrayList

/**
 * Lists companies by name; a tap reports rl_main with the row position. A null list shows no rows.
 */
class AdapterCompanyList(
    val context: Context,
    val companyList: ArrayList<CompanyListModel>?,
    val itemClickListener: ItemClickListener
) : RecyclerView.Adapter<AdapterCompanyList.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View = LayoutInflater.from(context).inflate(R.layout.inflater_company_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The !! holds because getItemCount reports 0 for a null list, so no bind runs then.
        holder.tvName.text = companyList!![position].name
        holder.rlMain.setOnClickListener {
            // Reports the position as it was at bind time; a row that is rebound later gets a new
            // listener with its new position.
            itemClickListener.onItemClickListener(holder.rlMain, position)
        }
    }

    override fun getItemCount(): Int {
        return companyList?.size ?: 0
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Views are found once per holder and reused across binds; !! throws when the holder is
         * built if the layout lacks either id.
         */
        val tvName: CustomTextView = view.findViewById(R.id.tv_company_name)!!
        val rlMain: RelativeLayout = view.findViewById(R.id.rl_main)!!
    }
}
