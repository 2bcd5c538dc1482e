/*
 * Holds the signed-in account as a lazily created singleton along with a static isLoggedIn flag.
 * logOut drops the instance, so the next getInstance returns an empty User. userForGame gives
 * games a separate copy whose id carries the @568e suffix.
 */
package com568e.portal568play.sdk;

public class User {
    private static User instance = null;
    static boolean isLoggedIn;

    private String userId;
    private String userName;
    private String userToken;
    private boolean isQuickPlay;

    static User getInstance() {
        if (instance == null) {
            instance = new User();
        }

        return instance;
    }

    static void logOut() {
        instance = null;
        isLoggedIn = false;
    }

    static User userForGame() {
        User user = new User();
        // For example, a stored id "123" yields "123@568e". isQuickPlay is not copied and stays
        // false.
        user.setUserId(getInstance().getUserId().concat("@568e"));
        user.setUserName(getInstance().getUserName());
        user.setUserToken(getInstance().getUserToken());

        return user;
    }

    /**
     * Private, so instances come only from getInstance or userForGame.
     */
    private User() {

    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    void setUserName(String userName) {
        this.userName = userName;
    }

    void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    void setIsQuickPlay(boolean isQuickPlay) {
        this.isQuickPlay = isQuickPlay;
    }

    boolean isQuickPlay() {
        return isQuickPlay;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserToken() {
        return userToken;
    }
}
