/*
 * Adapts Retrofit callbacks for calls whose body is a BaseResponse envelope into three outcomes
 * for subclasses: onSuccess with the unwrapped result, onError with an ErrorBase, or a blocking
 * dialog. onResponse parses the error payload of unsuccessful replies. It sends 401 and 403
 * replies that carry a message to showLogoutDialog and builds an ErrorBase for other errors via
 * errorOf. Transport, read and JSON failures pass through onFailure, which wraps the throwable's
 * text in an ErrorBase.
 */
package com.zalvavik.zalvavik.api;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.app.R;
import com.zalvavik.zalvavik.model.BaseResponse;
import com.zalvavik.zalvavik.model.Error;
import com.zalvavik.zalvavik.model.ErrorBase;
import com.zalvavik.zalvavik.module.onboarding.activity.LoginActivity;
import com.zalvavik.zalvavik.utils.GsonUtils;
import com.zalvavik.zalvavik.utils.PreferenceKeeper;
import com.zalvavik.zalvavik.view.CustomTextView;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ApiCallback<T> implements Callback<BaseResponse<T>> {
    private final String TAG = ApiCallback.class.getSimpleName();
    /**
     * Used both to build the dialog and to start activities from its OK button, so it must be a
     * context that can show a window.
     */
    private Context context;

    public ApiCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onResponse(Call<BaseResponse<T>> call, Response<BaseResponse<T>> response) {
        // Retrofit fills body only for successful replies; otherwise the raw error payload sits in
        // errorBody, which this branch parses.
        if (response.body() != null) {
            Log.i(TAG, "RES : " + response);
            onSuccess(response.body().getResult());
        } else {
            try {
                // The error payload is read fully into a String and parsed as an Error envelope;
                // reading can throw IOException and bad JSON JsonSyntaxException, both caught
                // below.
                Error errorModel = GsonUtils.getObject(new String(response.errorBody().bytes()),
                        Error.class);
                // A 401 or 403 with no message goes to onError like the other statuses.
                if (response.code() == 401) {
                    // The dialog is shown only when the envelope, its inner error and that error's
                    // text are all present; action 0 makes the OK button log out.
                    if (errorModel != null && errorModel.getError() != null && !TextUtils.isEmpty(errorModel.getError().getMsg())) {
                        showLogoutDialog(errorModel.getError().getMsg(),
                                0);
                    } else {
                        onError(errorOf(errorModel, response));
                    }
                } else if (response.code()==403){
                    if (errorModel != null && errorModel.getError() != null && !TextUtils.isEmpty(errorModel.getError().getMsg())) {
                        // Action 1 makes OK open the store page instead of logging out.
                        showLogoutDialog(errorModel.getError().getMsg(),
                                1);
                    } else {
                        onError(errorOf(errorModel, response));
                    }
                } else {
                    // Other statuses go to onError; an empty body or an envelope without an error
                    // field gives the status line as the message.
                    onError(errorOf(errorModel, response));
                }
            } catch (IOException e) {
                // Read and parse failures reach onError as a transport failure does.
                e.printStackTrace();
                onFailure(call, e);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                onFailure(call, e);
            }
        }
    }

    /**
     * Receives Retrofit's transport failures and the read and parse failures above; the message is
     * throwable.toString(), which is the exception class name followed by its detail text.
     */
    @Override
    public void onFailure(Call<BaseResponse<T>> call, Throwable throwable) {
        ErrorBase baseError = new ErrorBase();
        baseError.setMsg(throwable.toString());
        onError(baseError);
    }

    /**
     * Prefers the server's error object when its text is non-empty; otherwise builds one from the
     * HTTP status line, so a 500 reply with reason phrase Internal Server Error yields 500
     * Internal Server Error. A null errorModel also takes this fallback.
     */
    private static ErrorBase errorOf(Error errorModel, Response<?> response) {
        if (errorModel != null && errorModel.getError() != null && !TextUtils.isEmpty(errorModel.getError().getMsg())) {
            return errorModel.getError();
        }
        ErrorBase statusError = new ErrorBase();
        statusError.setMsg(response.code() + " " + response.message());
        return statusError;
    }

    /**
     * Receives getResult() of the envelope, not the envelope itself, and is called only when the
     * reply had a body.
     */
    public abstract void onSuccess(T result);

    /**
     * Receives the server's own error object, a status-line fallback, or a wrapped exception
     * message.
     */
    public abstract void onError(ErrorBase errorBase);

    /**
     * Shows a blocking dialog; action 0 logs the user out, any other action
     * opens the store page for an app update.
     */
    public void showLogoutDialog(String msg, int action) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, and with the cancel view hidden, so the OK button is the only way to
        // close it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.inflater_dialog);
        if (!dialog.isShowing()) {
            dialog.show();
        }

        // Views are looked up after setContentView so that they come from the inflated layout,
        // which must contain all three ids.
        CustomTextView tvOk = dialog.findViewById(R.id.tv_ok);
        CustomTextView tvCancel = dialog.findViewById(R.id.tv_cancel);
        CustomTextView tvMessage = dialog.findViewById(R.id.tv_message);
        tvMessage.setText(msg);
        tvCancel.setVisibility(View.GONE);

        tvCancel.setOnClickListener(v-> dialog.dismiss());

        tvOk.setOnClickListener(v -> {
            dialog.dismiss();
            if(action==0) {
                // Stored preferences are cleared before LoginActivity starts, so the login screen
                // opens with that data already gone.
                PreferenceKeeper.Companion.getInstance().clearData();
                context.startActivity(new Intent(context, LoginActivity.class));
            }else {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pomifera.photoapp&hl=en"));
                context.startActivity(browserIntent);
            }
        });
    }
}
