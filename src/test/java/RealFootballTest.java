import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * One MIDlet for the whole suite, in this order: the menus (the start job
 * first), the rules, then exit, which ends the MIDlet.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({MenuJobs.class, DataRules.class, ExitJob.class})
public class RealFootballTest {
}
