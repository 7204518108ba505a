package com.privolor.livewallpaper.events;

/** The exit sheet was dismissed; downloadCompleted tells whether its package finished unzipping. */
public class DialogDissmisedEvent {

    public final boolean downloadCompleted;
    public final String shortName;

    /**
     * Main clears its exit-sheet flag on any such event, whatever the fields hold.
     */
    public DialogDissmisedEvent(boolean downloadCompleted, String shortName) {
        this.downloadCompleted = downloadCompleted;
        this.shortName = shortName;
    }
}
