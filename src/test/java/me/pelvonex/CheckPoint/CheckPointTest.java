/*
 * Tests the CheckPoint plug-in end to end by starting the stub server on the compiled classes,
 * typing scripted console lines and then checking the console text and the saved config.yml. Each
 * test gets its own empty run folder, so saved checkpoints do not carry from one test to the next.
 * checkpointsAreKeptAcrossARestart runs the server twice in the same folder to cover reloading.
 */
package me.pelvonex.CheckPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheckPointTest {
	// Steve, with every node, registers the stone plate at 2 64 0
	private static final String ADD = "join Steve WyldCraft.*\nblock 2 64 0 STONE_PLATE\nlook Steve 2 64 0\ncmd Steve AddCp";
	/**
	 * A PHYSICAL interaction on the plate, which the tests treat as stepping on it.
	 */
	private static final String STEP = "interact Steve PHYSICAL 2 64 0";

	/**
	 * A fresh temporary folder per test method becomes the server's run folder and holds
	 * plugins/CheckPoint/config.yml.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Loads the plug-in from target/classes as the server does, types the lines and returns the console. */
	private String run(String... lines) throws Exception {
		// Each call builds a new server and world, and the server disables the plug-in once the
		// lines run out. The console is written and read back as UTF-8 so the section-sign colour
		// codes survive.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Server server = new Server(folder.getRoot(), new PrintStream(out, true, "UTF-8"));
		server.load(new File("target/classes"));
		server.run(new BufferedReader(new StringReader(String.join("\n", lines))));
		return out.toString("UTF-8");
	}

	private String config() throws Exception {
		return new String(Files.readAllBytes(new File(folder.getRoot(), "plugins/CheckPoint/config.yml").toPath()));
	}

	private static int count(String out, String text) {
		// The quoted pattern keeps the brackets in "[Steve]" literal, and the -1 limit keeps
		// trailing empty parts. For example, "x[Steve]" splits into "x" and "", giving a count of
		// 1 rather than 0.
		return out.split(Pattern.quote(text), -1).length - 1;
	}

	@Test
	public void startsAndStops() throws Exception {
		String out = run();
		assertTrue(out.startsWith("[CheckPoints] has been enabled!"));
		assertTrue(out.trim().endsWith("[CheckPoints] has been disabled!"));
	}

	@Test
	public void addCpRegistersTheTargetedPlate() throws Exception {
		assertTrue(run(ADD).contains("[Steve] \u00A7aAdded!"));
		assertTrue(config().contains("CheckPoints:\n  - 2:64:0:0:0:world"));
	}

	@Test
	public void finalCpRegistersAFinalCheckpoint() throws Exception {
		String out = run(ADD, STEP, "block 4 64 0 WOOD_PLATE", "look Steve 4 64 0", "cmd Steve FinalCp", "interact Steve PHYSICAL 4 64 0");
		assertTrue(out.contains("Final Added!\n[Steve] \u00A7aFinish"));
		assertTrue(config().contains("Steve: spawn"));
	}

	@Test
	public void remCpUnregisters() throws Exception {
		String out = run(ADD, "cmd Steve RemCp", STEP);
		assertTrue(out.contains("Removed!"));
		assertFalse(out.contains("CheckPoint!"));
	}

	@Test
	public void platesAndButtonsAreReached() throws Exception {
		String out = run(ADD, STEP, "block 3 64 0 WOOD_BUTTON", "look Steve 3 64 0", "cmd Steve AddCp",
				"interact Steve RIGHT_CLICK_BLOCK 3 64 0");
		// The plate is reached by PHYSICAL and the button by RIGHT_CLICK_BLOCK, so there are two
		// messages in all.
		assertEquals(2, count(out, "[Steve] \u00A7aCheckPoint!"));
	}

	@Test
	public void respawnTeleportsToTheCheckpointAfterFiveTicks() throws Exception {
		String out = run(ADD, STEP, "respawn Steve", "wait 4", "mark", "wait 1");
		// The unknown line "mark" prints its error after tick 4. A teleport printed after that
		// error must therefore have happened on tick 5 and not earlier.
		assertTrue(out.indexOf("Steve teleported to 2.0 64.0 0.0 in world") > out.indexOf("unknown line: mark"));
	}

	@Test
	public void gotoCpTeleports() throws Exception {
		assertTrue(run(ADD, STEP, "cmd Steve GotoCp").contains("Steve teleported to 2.0 64.0 0.0 in world"));
	}

	@Test
	public void cancelCpResetsTheRespawn() throws Exception {
		String out = run(ADD, STEP, "cmd Steve CancelCp", "respawn Steve", "wait 5");
		assertTrue(out.contains("Canceled!"));
		assertFalse(out.contains("teleported"));
	}

	@Test
	public void breakingRemovesTheCheckpointAndResetsWhoIsOnline() throws Exception {
		// Alex holds only the Use node and quits before the plate is broken. Alex's reached
		// position therefore stays saved while Alex is dropped from the Online list.
		String out = run(ADD, "join Alex WyldCraft.CheckPoint.Use", STEP, "interact Alex PHYSICAL 2 64 0", "quit Alex",
				"break Steve 2 64 0", "respawn Steve", "wait 5");
		assertTrue(out.contains("CheckPoint Removed"));
		assertFalse(out.contains("teleported"));
		assertTrue(config().contains("CheckPoints: []"));
		assertTrue(config().contains("Steve: spawn\n    Alex: 2:64:0:0:0:world"));
		assertTrue(config().contains("Online:\n  - Steve\n"));
	}

	@Test
	public void checkpointsAreKeptAcrossARestart() throws Exception {
		run(ADD);
		// The new server has a new empty world, so the plate block must be placed again, but the
		// checkpoint itself comes back from config.yml.
		assertTrue(run("join Steve WyldCraft.*", "block 2 64 0 STONE_PLATE", STEP).contains("CheckPoint!"));
	}

	@Test
	public void withoutPermissionNothingHappens() throws Exception {
		String out = run(ADD, "join Bob", "look Bob 2 64 0", "cmd Bob AddCp", "cmd Bob FinalCp", "cmd Bob RemCp",
				"cmd Bob CancelCp", "cmd Bob GotoCp", "interact Bob PHYSICAL 2 64 0", "console AddCp");
		assertTrue(out.contains("\u00A7cPlayers only"));
		// Bob has no nodes, so each of the five player commands is refused. The matching count of
		// all "[Bob]" lines shows that stepping on the plate sends Bob nothing.
		assertEquals(5, count(out, "[Bob] \u00A7cYou don't have permission"));
		assertEquals(5, count(out, "[Bob]"));
	}

	@Test
	public void refusesOtherBlocksAndRepeats() throws Exception {
		// A plain STONE block is refused by both AddCp and RemCp. The plate at 20 64 0 is expected
		// to be out of reach from the spawn at 0 64 0, which makes a third refusal.
		String out = run("join Steve WyldCraft.*", "block 2 64 0 STONE", "look Steve 2 64 0", "cmd Steve AddCp",
				"cmd Steve RemCp", "block 20 64 0 STONE_PLATE", "look Steve 20 64 0", "cmd Steve FinalCp",
				ADD, "cmd Steve AddCp", "cmd Steve FinalCp", "cmd Steve FinalCp", "cmd Steve RemCp", "cmd Steve RemCp");
		assertEquals(3, count(out, "Not a stone/wood plate/button"));
		assertEquals(2, count(out, "Already Registered"));
		assertEquals(1, count(out, "Not Registered"));
	}

	@Test
	public void noCheckpointToCancelOrGoTo() throws Exception {
		String out = run("join Steve WyldCraft.*", "cmd Steve CancelCp", "cmd Steve CancelCp", "cmd Steve GotoCp");
		assertEquals(2, count(out, "No CheckPoint"));
	}

	@Test
	public void onlyARightClickReachesAButton() throws Exception {
		// A left click and a step on the button, and a right click on air with no block, must all
		// fail to reach it.
		String out = run("join Steve WyldCraft.*", "block 3 64 0 STONE_BUTTON", "look Steve 3 64 0", "cmd Steve AddCp",
				"interact Steve LEFT_CLICK_BLOCK 3 64 0", "interact Steve PHYSICAL 3 64 0", "interact Steve RIGHT_CLICK_AIR");
		assertFalse(out.contains("CheckPoint!"));
	}
}
