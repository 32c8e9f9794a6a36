/**
 * One high-score record: its record id, player name and score.
 */
class ScoreEntry {

    int recordId;
    String name;
    int score;

    public ScoreEntry(int recordId, String name, int score) {
        this.recordId = recordId;
        this.name = name;
        this.score = score;
    }
}
