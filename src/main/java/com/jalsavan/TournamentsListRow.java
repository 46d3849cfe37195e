/*
 * Holds one entry of a tournament list: a name, an id, a label and an int color code. All are kept
 * as given with no checks, and each can be replaced through its setter.
 */
package com.jalsavan;

public class TournamentsListRow {

    private String tournamentName;
    private int tournamentId;
    private String tournamentLabel;
    private int colorCode;

    //constructor
    public TournamentsListRow(String tournamentName, int tournamentId, String tournamentLabel, int colorCode) {
        this.tournamentName = tournamentName;
        this.tournamentId = tournamentId;
        this.tournamentLabel = tournamentLabel;
        this.colorCode = colorCode;
    }


    public String getTournamentName() {
        return tournamentName;
    }

    public void setTournamentName(String name) {
        this.tournamentName = name;
    }

    public int getTournamentId() {
        return tournamentId;
    }

    public void setTournamentId(int tournamentId) {
        this.tournamentId = tournamentId;
    }

    public String getTournamentLabel() {
        return tournamentLabel;
    }

    public void setTournamentLabel(String label) {
        this.tournamentLabel = label;
    }

    public int getColorCode() {
        return colorCode;
    }

    public void setColorCode(int colorCode) {
        this.colorCode = colorCode;
    }

}
