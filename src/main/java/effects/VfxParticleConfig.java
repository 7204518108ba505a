package effects;

/** An effect's particle config (config.json of its folder); EMPTY draws nothing. */
public class VfxParticleConfig {

    public static final VfxParticleConfig EMPTY = new VfxParticleConfig();

    /**
     * Defaults to "" rather than null, so name comparisons need no null check.
     */
    public String name = "";
}
