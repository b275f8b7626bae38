/*
 * Receives the encrypt-key lookup for a cached request and hands the key to the shared cache
 * manager reached through parent.holder. A non-empty key starts an authority request for the
 * holder's device, chained through AuthorityCallback. A missing or empty key, or a failed lookup,
 * ends in the cache manager's onError with the holder's callback.
 */
package com.calverex.smart.camera.middleware;

import android.text.TextUtils;

import com.ai.ct.Tz;
import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;

public class EncryptKeyCallback implements IThingResultCallback<JSONObject> {
    /**
     * Gives this step the holder whose cache manager, device and callback are used below.
     */
    public final CacheRequestWrapper parent;

    public EncryptKeyCallback(CacheRequestWrapper parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(JSONObject obj) {
        Tz.a();
        Tz.b(0);
        Tz.a();
        Tz.b(0);
        Tz.a();
        Tz.b(0);
        Tz.b(0);
        Tz.b(0);
        Tz.a();
        Tz.a();
        Tz.b(0);
        Tz.b(0);
        Tz.a();
        Tz.b(0);
        Tz.a();
        Tz.a();
        Tz.b(0);
        Tz.b(0);
        Tz.a();
        Tz.b(0);
        Tz.a();
        Tz.b(0);
        Tz.b(0);
        Tz.b(0);
        Tz.a();
        Tz.b(0);
        Tz.b(0);
        Tz.b(0);
        Tz.b(0);
        Tz.a();
        Tz.a();
        Tz.a();
        Tz.b(0);
        Tz.a();
        Tz.b(0);
        Tz.a();
        Tz.b(0);
        Tz.a();
        Tz.b(0);
        Tz.b(0);
        Tz.a();
        Tz.a();
        Tz.b(0);
        Tz.a();
        Tz.b(0);
        Tz.b(0);
        Tz.a();
        Tz.b(0);
        // Null falls through to the error path.
        if (obj != null) {
            // The key is stored before it is checked, so a null or empty value is stored too.
            this.parent.holder.cacheManager.encryptKey = obj.getString("encryptKey");
            if (!TextUtils.isEmpty(this.parent.holder.cacheManager.encryptKey)) {
                CacheRequestHolder holder = this.parent.holder;
                // Passing this lets the authority step reach the same holder; the return skips the
                // error path.
                holder.cacheManager.authorityService.getAuthority(holder.device.getDevId(), new AuthorityCallback(this));
                return;
            }
        }
        CacheRequestHolder holder = this.parent.holder;
        // No usable encrypt key was returned
        holder.cacheManager.errorCode = 10100;
        holder.cacheManager.onError("", holder.callback);
    }

    @Override
    public void onError(String errorCode, String errorMessage) {
        // errorMessage is dropped; only the code is passed on.
        this.parent.holder.cacheManager.onError(errorCode, this.parent.holder.callback);
    }
}
