package com.sonyericsson.album.scenic.component.scroll;

import com.sonyericsson.album.ui.DefaultStuff;

/**
 * Message scene node shown when there is no content.
 */
public class NoContentSceneNode extends MessageSceneNode {

    /**
     * @param ds The default Stuff.
     */
    public NoContentSceneNode(DefaultStuff ds) {
        // Passes its class name as the node name and null as the third argument.
        super("NoContentSceneNode", ds, null);
    }

}
