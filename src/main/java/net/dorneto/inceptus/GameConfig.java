package net.dorneto.inceptus;

/**
 * Settings of one run, from the command line.
 */
public class GameConfig {
    private long seed = System.currentTimeMillis();

    /**
     * Reads -seed N; other arguments are the window's.
     */
    public void parse(String[] args) {
        for (int i = 0; i + 1 < args.length; ++i) {
            if ("-seed".equals(args[i]))
                seed = Long.parseLong(args[i + 1]);
        }
    }

    public long getSeed() {
        return seed;
    }
}
