/**
 * Plays the bank's current sound on its own thread: if column 2 of its table row is 1 the player
 * just starts, otherwise it is loaded first and then started.
 */
class StateRunner extends Thread {
    private final SoundBank bank;

    StateRunner(SoundBank bank) {
        this.bank = bank;
    }

    public void run() {
        if (SoundBank.getSoundTable(bank)[SoundBank.getCurrentSound(bank)][2] == 1) {
            SoundBank.startPlayerOf(bank, SoundBank.getCurrentSound(bank));
        } else {
            SoundBank.loadPlayerOf(bank, SoundBank.getCurrentSound(bank));
            SoundBank.startPlayerOf(bank, SoundBank.getCurrentSound(bank));
        }

    }
}
