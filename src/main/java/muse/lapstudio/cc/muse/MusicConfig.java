/*
 * Holds one track's settings: icon resource ids for its on and off states, its raw audio id, a
 * key, an on/off flag and a volume. MainActivity changes instances in place through the setters
 * and serializes the whole list to JSON; the no-argument constructor and setters let the list be
 * rebuilt from that JSON.
 */
package muse.lapstudio.cc.muse;

import java.io.Serializable;

public class MusicConfig implements Serializable {
    /**
     * 显示开启 的 按钮图片id
     */
    private int itemImageID;

    /**
     * 显示关闭 的 按钮图片id
     */
    private int itemImageID2;

    /**
     * 标识 key
     */
    private String key;

    /**
     * 运行播放0否1是
     */
    private int isOpen;

    /**
     * 当前的音量
     */
    private int volume;

    /**
     * rawID
     */
    private int rawID;

    public MusicConfig() {
    }

    /**
     * Note the order: the raw audio id comes third, before the key.
     */
    public MusicConfig(int _itemImageID, int _itemImageID2, int _rawID, String _key, int _isOpen, int _volume) {
        itemImageID = _itemImageID;
        itemImageID2 = _itemImageID2;
        key = _key;
        isOpen = _isOpen;
        volume = _volume;
        rawID = _rawID;
    }

    public int getItemImageID() {
        return itemImageID;
    }

    public void setItemImageID(int itemImageID) {
        this.itemImageID = itemImageID;
    }

    public int getItemImageID2() {
        return itemImageID2;
    }

    public void setItemImageID2(int itemImageID2) {
        this.itemImageID2 = itemImageID2;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getIsOpen() {
        return isOpen;
    }

    /**
     * MainActivity treats 1 as on and any other value as off.
     */
    public void setIsOpen(int isOpen) {
        this.isOpen = isOpen;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getRawID() {
        return rawID;
    }

    public void setRawID(int rawID) {
        this.rawID = rawID;
    }
}
