/*
 * Exposes one view id from the app's R class as a constant.
 */
package app.res;

import com.selneno.netprintservice.R;

public final class ResourceIds {
    public static final int resourceId = R.id.message_local;
}
