/*
 * Runs a Bukkit plugin that keeps redeemable keys in an SQL table and serves the /cdkey command,
 * which can activate, create, update or delete a key, reload the config or show help. onEnable
 * copies config.yml out of the jar when the file is absent, reads the JDBC settings, creates the
 * table if it does not exist and then closes the connection. Each later database call goes through
 * ExecuteSQLQuery or ExecuteSQLUpdate. These share the conn and statement fields: every call
 * closes the previous pair and opens a fresh one, so onEnable must have set both fields first.
 * Activation reads a row, checks its valid flag, its use count against max and its user list, then
 * records the use, hands out items and Vault money, and tells the other players.
 */
package cyrolia.cdkeysystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class cdkeysystem extends JavaPlugin{
	public Logger consoleLogger = this.getLogger();
	public String driver;
	public String url;
	public String user;
	public String password;
	public java.sql.Connection conn;
	public java.sql.Statement statement;
	public String table;
	public YamlConfiguration yamlConfig;
	public File cfg;
	public Economy econ;
	public boolean vault;
	public ItemStack itemstack;
	
	/**
	 * Returns true only when the Vault plugin is loaded and a non-null Economy provider is
	 * registered; as a side effect it stores that provider in econ.
	 */
	boolean hasVault(){
		if (getServer().getPluginManager().getPlugin("Vault") == null) {
			return false;
		}
		RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
		if (rsp == null) {
			return false;
		}
		econ = rsp.getProvider();
		return econ != null;
	}
	
	/**
	 * Checks only that an Economy registration exists; unlike hasVault it does not set econ.
	 */
	boolean hasEcon(){
		if (getServer().getServicesManager().getRegistration(
				Economy.class) != null) {
			return true;
		}
		return false;
	}

	void OutputException(Exception e)
	{
		this.getLogger().info("->"+e.getMessage());
		this.getLogger().info("->"+e.toString());
		this.getLogger().info("->"+e.getLocalizedMessage());
	};
	
	/* Reconnects and runs the statement; the "?" placeholders are bound to params in order */
	void ExecuteSQLUpdate(String SQLCommand, Object... params) throws SQLException
	{
		// Closing the old statement and connection needs both fields to be non-null, so this fails
		// until onEnable has connected; a ResultSet from an earlier query is closed here too.
		this.statement.close();
		this.conn.close();	
		// The new connection and prepared statement stay in the fields so the next call, or a
		// caller's explicit close, can release them.
		this.conn = java.sql.DriverManager.getConnection(this.url , this.user , this.password);
		PreparedStatement prepared = this.conn.prepareStatement(SQLCommand);
		for (int i = 0; i < params.length; i++)
			prepared.setObject(i + 1, params[i]);
		this.statement = prepared;
		consoleLogger.info(SQLCommand);
		prepared.executeUpdate();
	};
	
	/**
	 * The returned ResultSet stays usable only until the next ExecuteSQLQuery or ExecuteSQLUpdate
	 * call closes its statement and connection, so callers read every column they need before
	 * issuing another call.
	 */
	java.sql.ResultSet ExecuteSQLQuery(String SQLCommand, Object... params) throws SQLException 
	{
		this.statement.close();
		this.conn.close();
		this.conn = java.sql.DriverManager.getConnection(this.url , this.user , this.password);
		PreparedStatement prepared = this.conn.prepareStatement(SQLCommand);
		for (int i = 0; i < params.length; i++)
			prepared.setObject(i + 1, params[i]);
		this.statement = prepared;
		consoleLogger.info(SQLCommand);
		return prepared.executeQuery();
	};
	
	boolean CreateConfig()
	{
		try{
			InputStream in = this.getResource("config.yml");
			OutputStream out = new FileOutputStream(this.cfg);
			byte buffer[] = new byte[1024];
			int len;
			// read returns -1 at end of stream, and the last chunk may be shorter than 1024 bytes,
			// so only len bytes are written each time.
			while((len=in.read(buffer)) != -1){
				out.write(buffer, 0, len);
			}
			in.close();
			out.close();
			return true;
		} catch(Exception e) {
			consoleLogger.info("Can't create config.yml file.");
			return false;
		}
	};
	
	/**
	 * Reads the five sqlConfig.* keys, and a missing key leaves its field null; if load throws,
	 * the fields keep their earlier values. Only a missing file disables the plugin, while I/O or
	 * YAML errors just log and return false.
	 */
	boolean LoadConfig() { 
		this.yamlConfig = new YamlConfiguration();
		try { 
			this.yamlConfig.load(this.cfg);
			this.driver = yamlConfig.getString("sqlConfig.driver");
			this.url = yamlConfig.getString("sqlConfig.url");
			this.user = yamlConfig.getString("sqlConfig.user");
			this.password = yamlConfig.getString("sqlConfig.password");
			this.table = yamlConfig.getString("sqlConfig.table");
			return true;
		} catch (FileNotFoundException e){
			consoleLogger.info("Config file not found , plugin disabled");
			setEnabled(false);
			return false;
		} catch (IOException e){
			e.printStackTrace();
			consoleLogger.info("IO Exception catched , please check your harddisk");
			return false;
		} catch (InvalidConfigurationException e){
			e.printStackTrace();
			consoleLogger.info("Config invalid! Check your config and reload plugin");
			return false;
		}
	};
	
	boolean Reload(CommandSender sender){
		if (!sender.hasPermission("cdk.reload")){
			sender.sendMessage("权限不足");
			consoleLogger.info("Player tried reload plugin!");
			return false;
		}
		try {
			// Under JDBC, closing an already closed statement or connection is a no-op, so the
			// reconnect in the next SQL call still works after this.
			this.statement.close();
			this.conn.close();
		} catch (SQLException e) {
			consoleLogger.info("Error reloading");
			return false;
		}
		// The result of LoadConfig is not checked, so "Reload successful" is logged even when the
		// config failed to parse.
		this.LoadConfig();
		consoleLogger.info("Reload successful.");
		return true;
	};
	
	boolean ShowHelp(CommandSender sender)
	{
		// Each usage line appears only if the sender holds the matching permission; non-players
		// get false, though onCommand already turns them away.
		if (sender instanceof Player) {
			sender.sendMessage("BAKA Server cdKey system");
			if (sender.hasPermission("cdk.activeCDKEY"))
				sender.sendMessage("/cdkey active [your cdkey] - avtive a cdkey");
			if (sender.hasPermission("cdk.createCDKEY"))
				sender.sendMessage("/cdkey create [cdkey] [valid] [max] [value] [LimitUser1;LimitUser2;...] [gold] [item]");
			if (sender.hasPermission("cdk.reload"))
				sender.sendMessage("/cdkey reload - reload config");
			if (sender.hasPermission("cdk.updateCDKEY"))
				sender.sendMessage("/cdkey update [need update cdkey] [valid] [max] [value] [LimitUser1;LimitUser2;...] [gold] [item]");
			if (sender.hasPermission("cdk.deleteCDKEY"))
				sender.sendMessage("/cdkey delete [need delete cdkey]");
			return true;
		} return false;
	};
	
	boolean ActiveCDKEY(CommandSender sender,String cdkey){
		if (!sender.hasPermission("cdk.activeCDKEY"))
			return ExceptionErrorPerm(sender, "active cdkey " + cdkey);
		String users,items;
		int max,value,gold;
		try {
			// Every column is read into locals before the first ExecuteSQLUpdate, because that
			// call closes this ResultSet.
			java.sql.ResultSet rs = this.ExecuteSQLQuery("select * from " + table + " where ikey=?", cdkey);
			if (!rs.first()) return this.ExceptionErrorCDKEYExist(sender);
			value = rs.getInt("value");
			max = rs.getInt("max");
			users = rs.getString("users");
			items = rs.getString("item");
			gold = rs.getInt("gold");
			if (rs.getInt("valid") == 1) {
				// value counts past activations and max is the limit, with -1 meaning unlimited;
				// for example max=3 and value=3 is exhausted, while max=-1 never is.
				if (max <= value && max != -1 ) {
					sender.sendMessage("这个CDKEY激活次数已经用尽.");
					statement.close(); conn.close();
				} 
				else {
					// Wrapping both sides in ";" makes the match exact per name, so "Bob" does not
					// match a stored "Bobby;Alice".
					if (!(";" + users + ";").contains(";" + sender.getName() + ";")) {
						this.ExecuteSQLUpdate("update " + table + " set value=? where ikey=?", value+1, cdkey);
						this.ExecuteSQLUpdate("update " + table + " set users=? where ikey=?", users + ";" + sender.getName(), cdkey);
						// item holds entries of the form id:amount separated by ";". A malformed
						// entry or a null column throws into the generic catch below after the
						// count and user list have already been written.
						for (String entry : items.split(";")) {
							String[] idAndAmount = entry.split(":");
							// The cast is sound because onCommand only passes Player senders here.
							itemstack = new ItemStack(Integer.parseInt(idAndAmount[0]),Integer.parseInt(idAndAmount[1]));
							((Player) sender).getInventory().addItem(itemstack);
						} 
						// Money is deposited only when Vault was found at enable time; otherwise
						// gold is only shown in the broadcast.
						if (vault) { econ.depositPlayer(sender.getName(), gold); }
						for (Player player:this.getServer().getOnlinePlayers()) {
							if (player != sender) 
								player.sendMessage("玩家" + sender.getName() + "兑换了cdKey，得到了" + gold + (vault ? econ.currencyNamePlural() : ""));
						} 
						/* a max of -1 means unlimited activations */
						if (value + 1 >= max && max != -1)
							this.ExecuteSQLUpdate("update "+ table + " set valid=0 where ikey=?", cdkey);
						sender.sendMessage("成功兑换CDKEY:" + cdkey);
						statement.close(); conn.close();
					} else {
						sender.sendMessage("一个人只能激活一次哦~");
						statement.close(); conn.close();
					} 
				}
			} else {
				consoleLogger.info("Player" + sender.getName() + "try active a disvailed cdkey:" + cdkey);
				sender.sendMessage("你输入的CDKEY已经失效.");
				statement.close(); conn.close();
			} 
			// True is returned for every handled outcome, including exhausted, already used and
			// invalid keys; only exceptions give false.
			return true;
		} 
		catch (SQLException e) 
		{ 
			this.OutputException(e);
			sender.sendMessage("A Database error exception while loading cdkey-data");
			return false;
		}
		catch (Exception e) 
		{
			this.OutputException(e);
			sender.sendMessage("A error exception while loading cdkey-data");
			return false;
		}
	};
	
	/**
	 * All fields arrive as raw command strings and are bound as they are; the existing-key check
	 * keeps ikey unique before the insert. On an SQL error only the console is told, and the
	 * sender gets no message.
	 */
	boolean CreateCDKEY(CommandSender sender,String cdkey,String valid,String max,String value,String limitUsers,String gold,String items){
		if (!sender.hasPermission("cdk.createCDKEY"))
			return ExceptionErrorPerm(sender, "create cdkey" + cdkey);
		try {
			java.sql.ResultSet rs = this.ExecuteSQLQuery("select * from " + table + " where ikey=?", cdkey);
			if (rs.first())
			{
				return this.ExceptionErrorCDKEYExist(sender);
			}
			this.ExecuteSQLUpdate("insert into " + table + " (ikey,valid,max,value,users,gold,item) values (?,?,?,?,?,?,?)", cdkey, valid, max, value, limitUsers, gold, items);
			sender.sendMessage("Create CDKEY successful.");
			return true;
		} catch (SQLException e) { 
			this.OutputException(e);
			return false;
		}
	};
	
	boolean DeleteCDKEY(CommandSender sender,String cdkey){
		if (!sender.hasPermission("cdk.deleteCDKEY"))
			return ExceptionErrorPerm(sender, "delete cdkey" + cdkey);
		try {
			// The key is looked up first so that a missing key gets the "does not exist" message
			// instead of a silent delete of zero rows.
			java.sql.ResultSet rs = this.ExecuteSQLQuery("select * from " + table + " where ikey=?", cdkey);
			if (!rs.first())
				return this.ExceptionErrorCDKEYExist(sender);
			this.ExecuteSQLUpdate("delete from " + table + " where ikey=?", cdkey);
			sender.sendMessage("Deleted cdkey Successful.");
			return true;
		}
		catch (SQLException e)
		{ 
			this.OutputException(e);
			consoleLogger.info("An error excpetion when deleting CDKEY");
			return false;
		}
	};
	
	boolean UpdateCDKEY(CommandSender sender,String cdkey,String valid,String max,String value,String limitUsers,String gold,String items) { 
		if (!sender.hasPermission("cdk.updateCDKEY"))
			return ExceptionErrorPerm(sender, "update cdkey" + cdkey);
		try {
			java.sql.ResultSet rs = this.ExecuteSQLQuery("select * from " + table + " where ikey=?", cdkey);
			if (!rs.first()) return this.ExceptionErrorCDKEYExist(sender);
			// The six columns are written as six separate statements, each on a new connection. If
			// one fails, the columns before it stay changed.
			this.ExecuteSQLUpdate("update " + table + " set valid=? where ikey=?", valid, cdkey);
			this.ExecuteSQLUpdate("update " + table + " set max=? where ikey=?", max, cdkey);
			this.ExecuteSQLUpdate("update " + table + " set value=? where ikey=?", value, cdkey);
			this.ExecuteSQLUpdate("update " + table + " set users=? where ikey=?", limitUsers, cdkey);
			this.ExecuteSQLUpdate("update " + table + " set gold=? where ikey=?", gold, cdkey);
			this.ExecuteSQLUpdate("update " + table + " set item=? where ikey=?", items, cdkey);
			sender.sendMessage("Update cdkey successful.");
			return true; 
		}
		catch (SQLException e)
		{
			this.OutputException(e); 
			consoleLogger.info("An error excpetion when deleting CDKEY");
			return false;
		}
	};
	
	@Override
	public void onEnable() {
		if (!this.getDataFolder().exists()) {
			consoleLogger.info("Can't load config file ,please config the plugin after use it.");
			this.getDataFolder().mkdir();
			this.CreateConfig();
		} 
		// From here on cfg points at config.yml in the plugin's data folder, which LoadConfig
		// reads.
		this.cfg = new File(this.getDataFolder(),"config.yml");
		if (!this.cfg.exists()){
			this.CreateConfig();
			consoleLogger.info("Config loaded fail, copy form jar.");
			this.setEnabled(false);
		} 
		if (this.cfg.exists()){
			this.LoadConfig();
		} 
		/* Connect to the database */
		try {
			// Loading the configured driver class by name registers it with DriverManager before
			// the first getConnection.
			Class.forName(this.driver);
			this.conn = java.sql.DriverManager.getConnection(this.url , this.user , this.password);
			this.statement = this.conn.createStatement();
			DatabaseMetaData meta = this.conn.getMetaData();
			// getTables with this table name as its pattern returns no row when the table is
			// absent, and that triggers the create below.
			java.sql.ResultSet rs = meta.getTables(null,null,this.table,null);
			
			if (!rs.next()){
				consoleLogger.info("The table" + this.table + " not exist in yoru database, auto created.");
				this.ExecuteSQLUpdate("create table " + this.table + "(ikey varchar(100) not null primary key ,"
						+ "valid int(1) not null ,"
						+ "max int(11) not null ,"
						+ "value int(11),"
						+ "users varchar(512),"
						+ "gold int(11),"
						+ "item varchar(100))");
			}
			rs.close();
			// This connection is closed right away, because each later command opens its own
			// connection through ExecuteSQLQuery or ExecuteSQLUpdate.
			this.statement.close();
			this.conn.close();
		} catch (ClassNotFoundException e) {
			consoleLogger.info("数据库驱动加载失败 ");
			this.setEnabled(false);
			return;
		} catch (SQLException e) {
			consoleLogger.info("数据库连接失败");
			consoleLogger.info(e.getSQLState());
			consoleLogger.info(e.getMessage());
			consoleLogger.info(e.getLocalizedMessage());
			this.setEnabled(false);
			return;
		} catch (Exception e) {
			consoleLogger.info("未知错误");
			this.setEnabled(false);
			return;
		}
		// hasVault has already stored the provider in econ, so this line fetches the same
		// registration again.
		if (this.hasVault()) 
		{	
			this.vault = true; 
			this.econ = getServer().getServicesManager().getRegistration(Economy.class).getProvider();
		}
		else {this.vault = false; this.econ = null; }
		consoleLogger.info("CyroLia CDKEY System Started Successfuly!!");
	};
	
	@Override
	public void onDisable() {
		try {
			// If enable failed before connecting, conn is null and the resulting exception ends in
			// the generic catch below.
			this.conn.close();
			this.statement.close();
		} catch (SQLException e) {
			consoleLogger.info("SQL Database disconnect error ,check your sql config correctly.");
		} catch (Exception e) {
			consoleLogger.info("Plugins disabled!.");
		}
		consoleLogger.info("CyroLia CDKEY System Closed Successfully!");
	};

	/**
	 * Each ExceptionError helper sends a message and returns false so a caller can return it
	 * directly; Bukkit then shows the command's usage text.
	 */
	boolean ExceptionErrorArgs(CommandSender sender)
	{
		sender.sendMessage("参数错误");
		return false;
	};

	boolean ExceptionErrorPerm(CommandSender sender,String Action)
	{
		sender.sendMessage("权限不足");
		consoleLogger.info("Player" + sender.getName() + "tried try " + Action);
		return false;
	};

	boolean ExceptionErrorCDKEYExist(CommandSender sender)
	{
		sender.sendMessage("你输入的CDKEY不存在，请检查后重试。");
		consoleLogger.info("Player" + sender.getName() + "tired try a non-exist cdkey");
		return false;
	};
	
	boolean ExceptionErrorSender(CommandSender sender)
	{
		sender.sendMessage("This command must run in a player");
		return false;
	};

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// Anything that is not /cdkey sent by a player is rejected here, so every handler below
		// can treat the sender as a Player.
		if (!(cmd.getName().equalsIgnoreCase("cdkey") && (sender instanceof Player) )) {
			return this.ExceptionErrorSender(sender);
		} 
		// Subcommands are chosen by argument count: one for help or reload, two for active or
		// delete, and eight or nine for update or create.
		if (args.length < 1) {
			return this.ExceptionErrorArgs(sender); 
		}
		else if (args.length == 1){
			switch (args[0].toLowerCase()){
			case "?":
			case "help":
				return this.ShowHelp(sender);
			case "reload":
				return this.Reload(sender);
			}
		}
		else if (args.length == 2) {
			switch (args[0].toLowerCase()) {
			case "active":
				return ActiveCDKEY(sender, args[1]);
			case "delete":
				return DeleteCDKEY(sender, args[1]);
			}
		}
		else if (args.length == 8 || args.length == 9) {
			switch (args[0].toLowerCase()){
			case "update":
				return UpdateCDKEY(sender, args[1], args[2], args[3], args[4], args[5], args[6], args[7]);
			case "create":
				return CreateCDKEY(sender, args[1], args[2], args[3], args[4], args[5], args[6], args[7]);
			}
		} 
		else {
			return this.ExceptionErrorArgs(sender);
		}
		// A known argument count with an unknown subcommand, such as "/cdkey foo bar", falls
		// through to here and returns true without any message.
		return true;
	};
}
