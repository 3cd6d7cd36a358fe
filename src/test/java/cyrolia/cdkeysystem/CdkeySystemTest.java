/*
 * Runs the cdkeysystem plugin end to end through the Server class and checks what it prints and
 * what it stores. Each test boots a server over a temporary plugins folder, with console output
 * captured in a byte buffer. It then types console lines and compares the printed text and the
 * table rows. configure must run before start, because the plugin reads its config.yml while it is
 * enabled. run clears the buffer first, so each call returns only the text its own lines printed.
 * After every test, the per-run table is dropped through the plugin's SQL helper.
 */
package cyrolia.cdkeysystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;

import org.bukkit.Server;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CdkeySystemTest {
	/**
	 * The usage line the server prints when onCommand returns false; tests match it only as a
	 * prefix with startsWith.
	 */
	private static final String USAGE = "/cdkey help|reload|";
	@Rule public TemporaryFolder plugins = new TemporaryFolder();
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	/**
	 * The nanoTime suffix gives each test its own table, so rows left by one test cannot reach
	 * another test that uses the same database.
	 */
	private final String table = "cdkeys_" + System.nanoTime();
	private Server server;
	private cdkeysystem plugin;

	private String start() throws Exception {
		// Autoflush and UTF-8 match the decoding in start and run, so the Chinese replies compare
		// exactly.
		server = new Server(plugins.getRoot(), new PrintStream(output, true, "UTF-8"));
		plugin = (cdkeysystem) server.getPluginManager().getPlugin("cdkeysystem");
		return output.toString("UTF-8");
	}

	private void configure(String table) throws Exception {
		Path config = plugins.getRoot().toPath().resolve("cdkeysystem/config.yml");
		Files.createDirectories(config.getParent());
		Files.copy(getClass().getResourceAsStream("/config.yml"), config, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// Swaps the table name only if the bundled file holds the exact text "table: cdkeys"; for
		// example, it becomes "table: cdkeys_123456".
		Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.UTF_8).replace("table: cdkeys", "table: " + table).getBytes(StandardCharsets.UTF_8));
	}

	private String run(String... lines) throws Exception {
		output.reset();
		for (String line : lines)
			server.run(line);
		return output.toString("UTF-8");
	}

	private String row(String key) throws Exception {
		ResultSet rs = plugin.ExecuteSQLQuery("select * from " + table + " where ikey=?", key);
		// Joins valid, max, value, users, gold and item with spaces, as in "1 2 0 ; 100
		// 264:2;1:5", and gives null when no row has that key.
		return !rs.next() ? null : rs.getInt("valid") + " " + rs.getInt("max") + " " + rs.getInt("value") + " "
				+ rs.getString("users") + " " + rs.getInt("gold") + " " + rs.getString("item");
	}

	private void startWithKey(String create) throws Exception {
		configure(table);
		start();
		// admin is made an operator before the given line runs, because every subcommand except
		// help and active needs an operator.
		run("op admin", create);
	}

	@After
	public void dropTable() throws Exception {
		if (plugin != null)
			plugin.ExecuteSQLUpdate("drop table if exists " + table);
	}

	@Test
	public void firstStartCopiesConfigAndDisablesItself() throws Exception {
		// With no config.yml in the data folder, the plugin copies its own and leaves itself
		// disabled.
		assertTrue(start().contains("Config loaded fail, copy form jar."));
		assertTrue(new File(plugins.getRoot(), "cdkeysystem/config.yml").exists());
		assertFalse(plugin.isEnabled());
	}

	@Test
	public void startCreatesMissingTableAndFindsVault() throws Exception {
		configure(table);
		String out = start();
		assertTrue(out.contains("The table" + table + " not exist in yoru database, auto created."));
		assertTrue(out.contains("CyroLia CDKEY System Started Successfuly!!"));
		assertTrue(plugin.isEnabled() && plugin.vault);
		assertNull(row("none"));
	}

	@Test
	public void helpListsTheCommandsThePlayerMayUse() throws Exception {
		configure(table);
		start();
		// An operator sees six help lines, while non-operator bob gets only the heading, through
		// the "?" alias.
		assertEquals(6, run("op admin", "admin cdkey help").split("\n").length);
		assertEquals("[bob] BAKA Server cdKey system\n", run("bob cdkey ?"));
	}

	@Test
	public void createStoresTheKeyOnce() throws Exception {
		startWithKey("admin cdkey create k 1 2 0 ; 100 264:2;1:5");
		assertEquals("1 2 0 ; 100 264:2;1:5", row("k"));
		// Creating a key that already exists prints the not-found reply and leaves the stored row
		// unchanged.
		assertTrue(run("admin cdkey create k 0 9 9 x 9 1:1").contains("[admin] 你输入的CDKEY不存在"));
		assertEquals("1 2 0 ; 100 264:2;1:5", row("k"));
	}

	@Test
	public void activeGivesItemsAndGoldUntilTheKeyIsUsedUp() throws Exception {
		startWithKey("admin cdkey create k 1 2 0 ; 100 264:2;1:5");
		run("op alice", "op bob", "op carol");
		// A console sender is refused and onCommand returns false, so the usage line follows.
		assertTrue(run("console cdkey active k").startsWith("[CONSOLE] This command must run in a player\n[CONSOLE] " + USAGE));
		String out = run("alice cdkey active k");
		assertTrue(out.contains("alice got 2 x item 264\nalice got 5 x item 1\nalice was paid 100.0, balance 100.0\n"));
		assertTrue(out.contains("[bob] 玩家alice兑换了cdKey，得到了100coins") && out.contains("[carol] 玩家alice"));
		assertFalse(out.contains("[alice] 玩家alice"));
		assertTrue(out.contains("[alice] 成功兑换CDKEY:k"));
		// The first activation moves value from 0 to 1 and appends ";alice" to users.
		assertEquals("1 2 1 ;;alice 100 264:2;1:5", row("k"));
		assertTrue(run("alice cdkey active k").contains("[alice] 一个人只能激活一次哦~"));
		assertTrue(run("bob cdkey active k").contains("bob was paid 100.0, balance 100.0"));
		// value reaches max 2, so valid drops to 0 and the next activation is refused as expired.
		assertEquals("0 2 2 ;;alice;bob 100 264:2;1:5", row("k"));
		assertTrue(run("carol cdkey active k").contains("[carol] 你输入的CDKEY已经失效."));
		assertTrue(run("carol cdkey active nokey").contains("[carol] 你输入的CDKEY不存在"));
	}

	@Test
	public void activeRefusesAFullKeyAndNeverInvalidatesAnUnlimitedOne() throws Exception {
		startWithKey("admin cdkey create full 1 1 1 ; 0 1:1");
		assertTrue(run("admin cdkey active full").contains("[admin] 这个CDKEY激活次数已经用尽."));
		// A max of -1 is unlimited: two activations take value from 5 to 7 and users from "bob" to
		// "bob;admin;ad", while valid stays 1.
		run("op bob", "op ad", "admin cdkey create free 1 -1 5 bob 0 1:1", "admin cdkey active free", "ad cdkey active free");
		assertEquals("1 -1 7 bob;admin;ad 0 1:1", row("free"));
		assertTrue(run("bob cdkey active free").contains("[bob] 一个人只能激活一次哦~"));
		// Clearing users lets bob activate again, which shows the once-per-player check reads only
		// that column.
		plugin.ExecuteSQLUpdate("update " + table + " set users=null where ikey=?", "free");
		assertTrue(run("bob cdkey active free").contains("[bob] 成功兑换CDKEY:free"));
	}

	@Test
	public void updateReplacesEveryField() throws Exception {
		startWithKey("admin cdkey create k 1 2 0 ; 100 264:2");
		assertTrue(run("admin cdkey update k 0 5 3 ;x 7 2:2;3:1").contains("[admin] Update cdkey successful."));
		assertEquals("0 5 3 ;x 7 2:2;3:1", row("k"));
		assertTrue(run("admin cdkey update nokey 0 5 3 ;x 7 2:2").contains("[admin] 你输入的CDKEY不存在"));
	}

	@Test
	public void deleteRemovesTheKey() throws Exception {
		startWithKey("admin cdkey create k 1 2 0 ; 100 264:2");
		assertTrue(run("admin cdkey delete k").contains("[admin] Deleted cdkey Successful."));
		assertNull(row("k"));
		assertTrue(run("admin cdkey delete k").contains("[admin] 你输入的CDKEY不存在"));
	}

	@Test
	public void reloadReadsTheChangedConfig() throws Exception {
		startWithKey("admin cdkey create k 1 2 0 ; 100 264:2");
		configure("missing_" + table);
		// reload applies the new table name, so the next delete reaches a table that does not
		// exist, and the database error is printed.
		assertTrue(run("admin cdkey reload", "admin cdkey delete k").contains("minecraft.missing_" + table + "' doesn't exist"));
	}

	@Test
	public void wrongArgumentsAndMissingPermissionsAreRefused() throws Exception {
		// This only makes admin an operator and runs the bare command; no key is created.
		startWithKey("admin cdkey");
		assertTrue(run("admin cdkey").startsWith("[admin] 参数错误\n[admin] " + USAGE));
		assertTrue(run("admin cdkey active a b").startsWith("[admin] 参数错误\n[admin] " + USAGE));
		assertTrue(run("bob cdkey create k 1 1 0 ; 0 1:1").startsWith("[bob] 权限不足\n"));
		assertTrue(run("bob cdkey reload").startsWith("[bob] 权限不足\n"));
		assertNull(row("k"));
	}

	@Test
	public void stopDisablesThePlugin() throws Exception {
		configure(table);
		start();
		// stop returns false and disables the plugin, which prints its closing line last.
		assertFalse(server.run("stop"));
		assertTrue(output.toString("UTF-8").endsWith("[cdkeysystem] CyroLia CDKEY System Closed Successfully!\n"));
		assertFalse(plugin.isEnabled());
	}
}
