package com.sonyericsson.album.playon;

public interface DeviceServiceListerner {

    /**
     * Call when 4K output is available
     * @param has4K true if is available
     */
    void on4KoutputAvailable(boolean has4K);

}
