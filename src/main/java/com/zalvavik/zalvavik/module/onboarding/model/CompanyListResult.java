/*
 * Wraps the company list reply; Gson fills companyList, which stays null when the reply leaves it
 * out.
 */
package com.zalvavik.zalvavik.module.onboarding.model;

import java.util.ArrayList;

/**
 * The companies offered at sign-up.
 */
public class CompanyListResult {

    private ArrayList<CompanyListModel> companyList;

    public ArrayList<CompanyListModel> getCompanyList() {
        return companyList;
    }
}
