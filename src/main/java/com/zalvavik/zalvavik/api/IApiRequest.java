/*
 * Declares the backend's HTTP endpoints as a Retrofit service interface: each method maps to one
 * request, with paths resolved against the base URL of the Retrofit instance that implements it.
 * Every method returns a Call of BaseResponse wrapping the endpoint's result type, so callers
 * enqueue it with an ApiCallback that unwraps the result or reports the error. Several endpoints
 * come in pairs: a form-encoded variant for plain fields and a multipart variant that adds an
 * uploaded image. Sign-up and profile edits also have BOO variants that send fewer fields to the
 * same paths.
 */
package com.zalvavik.zalvavik.api;

import com.zalvavik.zalvavik.model.BaseResponse;
import com.zalvavik.zalvavik.module.home.model.HomeCategoriesResult;
import com.zalvavik.zalvavik.module.home.model.SearchImageReq;
import com.zalvavik.zalvavik.module.home.model.SearchImageResult;
import com.zalvavik.zalvavik.module.home.model.TagsResult;
import com.zalvavik.zalvavik.module.onboarding.model.CompanyListResult;
import com.zalvavik.zalvavik.module.onboarding.model.MessageModel;
import com.zalvavik.zalvavik.module.onboarding.model.UserModel;
import com.zalvavik.zalvavik.module.watermark.model.SavedWatermarkResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IApiRequest {

    @FormUrlEncoded
    @POST("user/login")
    Call<BaseResponse<UserModel>> login(@Field("email") String email,
                                        @Field("password") String password);


    /**
     * Same endpoint as the multipart overload below; this one registers without an image.
     */
    @FormUrlEncoded
    @POST("user/register")
    Call<BaseResponse<UserModel>> signup(@Field("name") String name,
                                         @Field("email") String email,
                                         @Field("password") String password,
                                         @Field("company_id") String companyId,
                                         @Field("website") String web);

    @Multipart
    @POST("user/register")
    Call<BaseResponse<UserModel>> signup(@Part MultipartBody.Part image, @Part("name") RequestBody name,
                                         @Part("email") RequestBody email, @Part("password") RequestBody password,
                                         @Part("company_id") RequestBody companyId,
                                         @Part("website") RequestBody web);


    /**
     * Registers with name, email and password only, leaving out company_id and website.
     */
    @FormUrlEncoded
    @POST("user/register")
    Call<BaseResponse<UserModel>> signupBOO(@Field("name") String name,
                                            @Field("email") String email,
                                            @Field("password") String password);

    @Multipart
    @POST("user/register")
    Call<BaseResponse<UserModel>> signupBOO(@Part MultipartBody.Part image, @Part("name") RequestBody name,
                                            @Part("email") RequestBody email, @Part("password") RequestBody password);

    /**
     * PUT to the profile resource with a single plan field; the int is sent as its decimal text.
     */
    @FormUrlEncoded
    @PUT("user/")
    Call<BaseResponse<UserModel>> setSubscription(@Field("subscription_plan") int subscriptionPlan);

    /**
     * Posts to a separate payment endpoint; both the id and the long time value are sent as form
     * text.
     */
    @FormUrlEncoded
    @POST("payment/androidSubscriptionUpdate")
    Call<BaseResponse<UserModel>> setSubscription(@Field("subscription_id") String subscriptionId,
                                                  @Field("subscription_time") long subscriptionTime);

    @GET("user")
    Call<BaseResponse<UserModel>> getProfileDetails();

    @GET("company/")
    Call<BaseResponse<CompanyListResult>> getCompanyList();

    /**
     * Form-encoded profile update; null fields are left out of the body rather than sent empty.
     */
    @FormUrlEncoded
    @PUT("user/")
    Call<BaseResponse<UserModel>> editProfile(@Field("name") String name,
                                              @Field("email") String email,
                                              @Field("website") String website);

    /**
     * Multipart profile update that also sends a new image.
     */
    @Multipart
    @PUT("user/")
    Call<BaseResponse<UserModel>> editProfile(@Part MultipartBody.Part image,
                                              @Part("name") RequestBody name,
                                              @Part("email") RequestBody email,
                                              @Part("website") RequestBody website);

    /**
     * Profile update without the website field.
     */
    @FormUrlEncoded
    @PUT("user/")
    Call<BaseResponse<UserModel>> editProfileBOO(@Field("name") String name,
                                              @Field("email") String email);

    @Multipart
    @PUT("user/")
    Call<BaseResponse<UserModel>> editProfileBOO(@Part MultipartBody.Part image,
                                              @Part("name") RequestBody name,
                                              @Part("email") RequestBody email);

    /**
     * Reuses the profile PUT with only a password field.
     */
    @FormUrlEncoded
    @PUT("user/")
    Call<BaseResponse<UserModel>> changePassword(@Field("password") String password);

    @FormUrlEncoded
    @POST("user/forgotpassword")
    Call<BaseResponse<MessageModel>> forgotPassword(@Field("email") String email);

    @FormUrlEncoded
    @POST("user/verifyOtp")
    Call<BaseResponse<MessageModel>> verifyOtp(@Field("email") String email,
                                               @Field("otp") String otp);

    @FormUrlEncoded
    @POST("user/resetPassword")
    Call<BaseResponse<MessageModel>> resetPassword(@Field("_id") String id,
                                                   @Field("password") String password);

    /**
     * Takes no arguments, so the POST carries no caller-supplied fields.
     */
    @POST("user/updateDeviceToken")
    Call<BaseResponse<MessageModel>> updateDeviceToken();

    /**
     * Paged through query parameters; skip=20 and limit=10 produce category/list?skip=20&limit=10.
     */
    @GET("category/list")
    Call<BaseResponse<HomeCategoriesResult>> getAllCategories(@Query("skip") int skip,
                      @Query("limit") int limit);

    /**
     * The category id fills the {id} segment and is percent-encoded by Retrofit; sort is passed
     * through as an int query value.
     */
    @GET("image/list/{id}")
    Call<BaseResponse<HomeCategoriesResult>> getAllCategoryImages(@Path("id") String categoryId,
                @Query("skip") int skip, @Query("limit") int limit,@Query("sort") int sort);

    @GET("user/home")
    Call<BaseResponse<HomeCategoriesResult>> getUserHomeCategories();

    /**
     * A null keyword is left out of the query string; skip and limit page the tag list as in
     * getAllCategories.
     */
    @GET("image/tags")
    Call<BaseResponse<TagsResult>> getTagsList(@Query("skip") int skip,
                       @Query("limit") int limit,@Query("keyword") String keyword);


    /**
     * Combines query paging with a request body: SearchImageReq is serialized by the Retrofit
     * converter in use and sent as the POST body.
     */
    @POST("image/search")
    Call<BaseResponse<SearchImageResult>> searchImage(@Query("skip") int skip,
                                                @Query("limit") int limit,@Query("sort") int sort, @Body SearchImageReq request);

    /**
     * Uploads one image as the only multipart part; its part name comes from the
     * MultipartBody.Part itself.
     */
    @Multipart
    @POST("watermark")
    Call<BaseResponse<SavedWatermarkResponse>> saveWatermark(@Part MultipartBody.Part image);

    /**
     * Pages the saved watermark list with skip and limit.
     */
    @GET("watermark")
    Call<BaseResponse<SavedWatermarkResponse>> getSavedWatermarks(@Query("skip") int skip,
                                                                  @Query("limit") int limit);

    /**
     * The watermark id fills the {id} segment; the reply uses the same response type as the save
     * and list calls.
     */
    @DELETE("watermark/{id}")
    Call<BaseResponse<SavedWatermarkResponse>> deleteWatermark(@Path("id") String watermarkId);

}
