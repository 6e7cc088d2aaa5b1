package net.lormelix.libs;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import net.lormelix.qp.R;

//TODO: доработать, чтобы если в окне не опущен, тогда сразу гасить, если уже поднят, значит уже в процессе и когда полезет вниз он сам погаснет...

public class HLoading {
    /**
     * One dialog for the whole app. show(false) dismisses it and drops it, so the next show builds
     * it again with the given context.
     */
    private static Dialog loading = null;
    public static void show(Context ctx, boolean show){
        if(show == true){
            if (loading == null) {
                Log.i("Debug", "Loader ON (new)");
                loading = new Dialog(ctx, R.style.loading_style);
                loading.setContentView(R.layout.loading);
                // Not cancelable, so only show(false) closes it.
                loading.setCancelable(false);
            }
            loading.show();
        } else {
            if (loading != null) {
                loading.dismiss();
                loading = null;
            }
        }
    }
}
