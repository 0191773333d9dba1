import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The whole run, in one JVM with one MicroEmulator: first the rules, then what a player does, in
 * its order. The last test leaves the MIDlet through its exit, after which nothing can draw.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({Rules.class, Jobs.class})
public class GameTest {
}
