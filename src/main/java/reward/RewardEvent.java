package reward;

/** A rewarded video was watched to its end. */
public class RewardEvent {
}
