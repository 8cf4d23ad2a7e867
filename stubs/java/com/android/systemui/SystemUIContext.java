package com.android.systemui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Stand-in for SystemUI's context: its resources name the ids of the charge-icon views,
 * battery_charge_icon and battery_charge_reverse, which SystemUI's own resources hold.
 */
public class SystemUIContext extends ContextWrapper {

    public static final int BATTERY_CHARGE_ICON = 0x7f0a0100;
    public static final int BATTERY_CHARGE_REVERSE = 0x7f0a0101;
    /** The drawable id of SystemUI's charging bolt. */
    public static final int STAT_SYS_CHARGING = 0x7f080200;

    private final Resources resources;

    public SystemUIContext(Context base) {
        super(base);
        Resources r = base.getResources();
        resources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override
            public String getResourceEntryName(int id) {
                if (id == BATTERY_CHARGE_ICON) return "battery_charge_icon";
                if (id == BATTERY_CHARGE_REVERSE) return "battery_charge_reverse";
                return super.getResourceEntryName(id);
            }
        };
    }

    @Override
    public Resources getResources() {
        return resources;
    }

    /** One of SystemUI's image views, with the given id. */
    public ImageView imageView(int id) {
        ImageView view = new ImageView(this);
        view.setId(id);
        return view;
    }
}
