package com.privolor.livewallpaper.data;

import android.content.Context;

import config.ServerUrls;

/** One effect of the server's config; its icon and zip lie under the server's resource prefix. */
public class VfxServerEffect {

    private String title;
    private String icon;
    private String resource;
    private boolean locked;

    /** The choice of no effect. */
    public static VfxServerEffect NONE() {
        // Only the title is set: icon and resource stay null and locked is false.
        VfxServerEffect effect = new VfxServerEffect();
        effect.title = "none";
        return effect;
    }

    public boolean isNone() {
        // Any effect titled "none", including one from the server, counts as none.
        return "none".equals(title);
    }

    public String getTitle() {
        return title;
    }

    /** The server asks for a rewarded video before this effect may be used. */
    public boolean isLocked() {
        return locked;
    }

    public String getVfxIconUrl(Context context) {
        // Plain concatenation, so icon must be a path relative to the prefix.
        return ServerUrls.getResourceUrlPrefix(context) + icon;
    }

    public String getVfxResUrl(Context context) {
        return ServerUrls.getResourceUrlPrefix(context) + resource;
    }
}
