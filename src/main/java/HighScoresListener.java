/**
 * Receives the name entered in the high-score name form.
 */
interface HighScoresListener
{

    public void nameEntered(String name);

}
