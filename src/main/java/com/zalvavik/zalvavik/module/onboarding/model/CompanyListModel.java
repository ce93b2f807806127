package com.zalvavik.zalvavik.module.onboarding.model;

/**
 * One company of the sign-up search.
 */
public class CompanyListModel {

    private String id;
    /**
     * The name is what AdapterCompanyList shows in each row.
     */
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
