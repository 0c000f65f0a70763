/* Stand-in for Twilio Voice's entry point: it connects a call that has an access token and a To number. */
package com.twilio.voice;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

public class Voice {

    /**
     * Only non-empty token and To values are checked here, while the Twilio SDK has its service
     * validate the token before connecting.
     */
    public static Call call(Context context, String accessToken, Map<String, String> params, Call.Listener listener) {
        return new Call(!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(params.get("To")), listener);
    }
}
