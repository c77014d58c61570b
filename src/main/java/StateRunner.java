class StateRunner extends Thread {
    private final SoundBank state;

    StateRunner(SoundBank state) {
        this.state = state;
    }

    public void run() {
        if (SoundBank.getSoundTable(state)[SoundBank.getCurrentSound(state)][2] == 1) {
            SoundBank.startPlayerOf(state, SoundBank.getCurrentSound(state));
        } else {
            SoundBank.loadPlayerOf(state, SoundBank.getCurrentSound(state));
            SoundBank.startPlayerOf(state, SoundBank.getCurrentSound(state));
        }

    }
}
