/*
 * Holds one player's line in a tournament's results: the tournament id, the player's name, rank
 * and points as text, and two int values for avatar and badge. Values are stored exactly as
 * passed, with no checks, and each field can be replaced through its setter.
 */
package com.jalsavan;

public class TournamentResultsRow {

    private String usernamePlayer;
    private String rankPlayer;
    private String pointsPlayer;
    private int avatar;
    private int avatarBadge;
    private int tournamentId;

    //constructor
    public TournamentResultsRow(int tournamentId, String username, String rank, String points, int avatar, int avatarBadge) {
        this.tournamentId = tournamentId;
        this.usernamePlayer = username;
        this.rankPlayer = rank;
        this.pointsPlayer = points;
        this.avatar = avatar;
        this.avatarBadge = avatarBadge;
    }

    public int getTournamentId() {
        return tournamentId;
    }

    public void setTournamentId(int tournamentId) {
        this.tournamentId = tournamentId;
    }

    public String getUsername() {
        return usernamePlayer;
    }

    public void setUsername(String username) {
        this.usernamePlayer = username;
    }

    public int getAvatar() {
        return avatar;
    }

    public void setAvatar(int avatar) {
        this.avatar = avatar;
    }

    public String getRank() {
        return rankPlayer;
    }

    public void setRank(String rank) {
        this.rankPlayer = rank;
    }

    public String getPoints() {
        return pointsPlayer;
    }

    public void setPoints(String points) {
        this.pointsPlayer = points;
    }

    public int getAvatarBadge() {
        return avatarBadge;
    }

    public void setAvatarBadge(int badge) {
        this.avatarBadge = badge;
    }
}
