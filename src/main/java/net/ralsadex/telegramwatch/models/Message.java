/*
 * Holds one TDLib message together with display data for it: the sender name, whether its avatar
 * still needs loading, and local paths of its avatar, image and file. Callers fill these in
 * through the update methods.
 */
package net.ralsadex.telegramwatch.models;

import org.drinkless.td.libcore.telegram.TdApi;

public class Message {
    public TdApi.Message msg;
    public boolean isNeedLoadAvatar = true;
    public String UserName;
    public String pathToAvatar;
    /**
     * Image and file paths start empty, while pathToAvatar starts null.
     */
    public String pathToImg = "";
    public String pathToFile = "";

    public void updatePathToImg(String pathToImg) {
        this.pathToImg = pathToImg;
    }

    public void updatePathToFile(String pathToFile) {
        this.pathToFile = pathToFile;
    }

    public void updatePathToAvatar(String pathToAvatar) {
        this.pathToAvatar = pathToAvatar;
    }

}
