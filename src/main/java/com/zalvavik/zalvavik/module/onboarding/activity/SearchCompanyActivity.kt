/*
 * Loads the company list once when the screen opens and shows it in a RecyclerView. It narrows the
 * list as the user types and returns the chosen company's id and name to the calling activity.
 * companyList keeps the full result, and filterList holds what is on screen. A search replaces
 * filterList and rebuilds the adapter, and a click reads from filterList, so item positions always
 * match what is displayed.
 */
package com.zalvavik.zalvavik.module.onboarding.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.R
import com.zalvavik.zalvavik.api.ApiCallback
import com.zalvavik.zalvavik.api.ApiClient
import com.zalvavik.zalvavik.base.BaseActivity
import com.zalvavik.zalvavik.model.ErrorBase
import com.zalvavik.zalvavik.module.onboarding.adapter.AdapterCompanyList
import com.zalvavik.zalvavik.module.onboarding.model.CompanyListModel
import com.zalvavik.zalvavik.module.onboarding.model.CompanyListResult
import com.zalvavik.zalvavik.utils.AppConstant
import com.zalvavik.zalvavik.utils.ItemClickListener
import kotlinx.android.synthetic.main.activity_search_company.*

class SearchCompanyActivity : BaseActivity(), ItemClickListener {
    // After loading, both fields point to the same list object. A search then points filterList at
    // a new list, or back at companyList when the search text is empty.
    var companyList: ArrayList<CompanyListModel>? = null
    var filterList: ArrayList<CompanyListModel>? = null

    // Assigned in initViews before the fetch starts, so setAdapter can rely on it.
    lateinit private var rvCompanies: RecyclerView
    private var adapterCompanies: AdapterCompanyList? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_company)
        initViews()
    }

    private fun initViews() {
        rvCompanies = findViewById(R.id.rv_company)

        iv_back.setOnClickListener {
            finish()
        }

        edt_company.addTextChangedListener(object : TextWatcher {
            // Every edit runs a fresh search on the whole current text.
            override fun afterTextChanged(p0: Editable?) {
                searchCompany(p0.toString())
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })

        getCompaniesList()
    }

    private fun getCompaniesList() {
        showProgressBar(this)
        val call = ApiClient.getRequest().companyList

        call!!.enqueue(object : ApiCallback<CompanyListResult>(this) {
            override fun onSuccess(t: CompanyListResult?) {
                dismissProgressBar()
                val tempList = t?.companyList
                // A null or empty result leaves both lists null and sets no adapter.
                if (tempList != null && tempList.isNotEmpty()) {
                    companyList = tempList
                    filterList = tempList
                    setAdapter()
                }
            }

            override fun onError(error: ErrorBase?) {
                dismissProgressBar()
            }

        })
    }

    // Matching is a case-insensitive substring test on the name. For example, the key "ab" keeps
    // "Abc Ltd" and "Cab" but drops "Xyz".
    private fun searchCompany(key: String?) {
        filterList = arrayListOf<CompanyListModel>()
        if (TextUtils.isEmpty(key)) {
            filterList = companyList
        } else {
            // the list may not be loaded yet
            (0..((companyList?.size ?: 0) - 1)).forEach({
                val name = companyList!![it].name
                if (name.toLowerCase().contains(key!!.toLowerCase())) {
                    filterList?.add(companyList!![it])
                }
            })
        }
        setAdapter()
    }

    // Builds a new adapter over the current filterList each time and registers this activity as
    // its click listener.
    public fun setAdapter() {
        adapterCompanies = AdapterCompanyList(this@SearchCompanyActivity, filterList, this@SearchCompanyActivity)
        rvCompanies.adapter = adapterCompanies
        rvCompanies.layoutManager = LinearLayoutManager(this)
    }

    override fun onItemClickListener(v: View?, pos: Int) {
        // Only clicks on the row's rl_main view return a result. pos indexes filterList, the list
        // the current adapter was built from.
        when (v?.id) {
            R.id.rl_main -> {
                val intent = Intent()
                intent.putExtra(AppConstant.PrefsName.COMPANY_ID, filterList!![pos].id)
                intent.putExtra(AppConstant.PrefsName.COMPANY_NAME, filterList!![pos].name)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }
}
