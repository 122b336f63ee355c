package com.sonyericsson.album.online.socialcloud;

import android.content.Context;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.socialcloud.syncer.Service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The social cloud services the album lists first, by authority, and the order they are shown in.
 */
public final class WhitelistUtils {

    private WhitelistUtils() {
    }

    /**
     * @param context the context
     * @return the authorities of the white-listed services, in their order
     */
    public static String[] getWhiteListedServices(Context context) {
        return context.getResources().getStringArray(R.array.social_cloud_whitelisted_services);
    }

    /**
     * Orders services as the white list does: white-listed services first in white-list order,
     * then the others by name. The given array is not changed.
     *
     * @param services the services to order
     * @param context the context
     * @return a new array with the same services in order
     */
    public static Service[] getSortedArray(Service[] services, Context context) {
        final List<String> whitelist = Arrays.asList(getWhiteListedServices(context));
        List<Service> sorted = new ArrayList<Service>(Arrays.asList(services));
        Collections.sort(sorted, new Comparator<Service>() {

            @Override
            public int compare(Service lhs, Service rhs) {
                int lhsRank = rank(whitelist, lhs);
                int rhsRank = rank(whitelist, rhs);
                if (lhsRank != rhsRank) {
                    return lhsRank < rhsRank ? -1 : 1;
                }
                return String.valueOf(lhs.getName()).compareToIgnoreCase(
                        String.valueOf(rhs.getName()));
            }
        });
        return sorted.toArray(new Service[sorted.size()]);
    }

    private static int rank(List<String> whitelist, Service service) {
        int index = whitelist.indexOf(service.getAuthority());
        return index < 0 ? whitelist.size() : index;
    }
}
