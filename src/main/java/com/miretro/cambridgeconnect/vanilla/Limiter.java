package com.miretro.cambridgeconnect.vanilla;

import java.io.Serializable;

/**
 * Narrows a MediaAdapter query to the media store row chosen in another list, e.g. the albums of
 * one artist or the albums of one genre. Passed between fragments in their arguments.
 */
public class Limiter implements Serializable {

    /**
     * Fixed so that Limiters stored in fragment arguments still deserialize after compatible
     * changes to this class.
     */
    private static final long serialVersionUID = 1L;

    /** Container type of the list the row was chosen from (MediaAdapter.TYPE_*) */
    public final int type;
    /** Media store id of the chosen row */
    public final long id;

    public Limiter(int type, long id) {
        this.type = type;
        this.id = id;
    }
}
