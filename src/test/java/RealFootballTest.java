import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * One MIDlet for the whole suite, in this order: the menus (the start job
 * first), the rules, the match and practice jobs, then exit, which ends the MIDlet.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({MenuJobs.class, DataRules.class, MatchPlayJobs.class, MatchEventJobs.class,
        PracticeJobs.class, ExitJob.class})
public class RealFootballTest {
}
