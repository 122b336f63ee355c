package com.sonyericsson.album.scenic.component.scroll;

import com.sonyericsson.album.ui.DefaultStuff;

/**
 * Message scene node shown when there is no content.
 */
public class NoContentSceneNode extends MessageSceneNode {

    /**
     * @param ds The default Stuff.
     * @param message The no content message to show.
     * @param viewPort Index of the view port the message is shown in.
     */
    public NoContentSceneNode(DefaultStuff ds, String message, int viewPort) {
        // Passes its class name as the node name.
        super("NoContentSceneNode", ds, message, viewPort);
    }

}
