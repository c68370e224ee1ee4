/*
 * Runs the game server: it loads settings and the game mode, fills the player and structure lists
 * from a save file or a map, and then accepts socket clients forever, wrapping each one in a
 * ServerEntity. A shutdown hook writes the same two lists back to the save file when the game mode
 * is persistent, so saving and loading must use the same order: players first, then structures.
 * processCommand runs chat and console commands against the shared connection list, whose indexes
 * serve as the IDs shown by idlist and used by adminswitch.
 */
package melrobex.sbw2d;

import melrobex.sbw2d.game.Player;
import melrobex.sbw2d.game.Structure;
import melrobex.sbw2d.networking.ServerCommands;
import melrobex.sbw2d.networking.ServerEntity;
import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.GameMode;
import melrobex.sbw2d.service.NetworkManager;
import melrobex.sbw2d.service.ScoresPrinter;
import melrobex.sbw2d.service.Settings;
import melrobex.sbw2d.service.SettingsLoader;
import melrobex.sbw2d.service.Utilities;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Main class for server
 */
public final class ServerMain
{

  /**
   * Shared by the accept loop and processCommand, which lock on the list itself when they add to
   * it or walk it. A client's position in the list is the ID printed by idlist.
   */
  private static ArrayList<ServerEntity> connectionsList = new ArrayList<>();
  /**
   * Static so that the shutdown hook and processCommand can read the mode chosen at startup.
   */
  public static GameMode activeGameMode;

  public static void main (String[] args)
  {
    System.out.println("SandBox Wars 2D Server - Jordan Vale");
    Settings serverSettings = SettingsLoader.loadSettings("settings.yml");
    activeGameMode = new GameMode("res/" + serverSettings.gameMode);

    // Saves the game data on shutdown when the game mode is persistent
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable()
    {
      @Override
      public void run ()
      {
        // Only persistent game modes save on exit; in the others, the world state is dropped when
        // the process ends.
        if (activeGameMode.persistentPlay)
        {
          try
          {
            DataStream fileStream = new DataStream(new File("save/gamemap.map"), true);
            try
            {
              // Write order must match the read order used when loading below.
              Utilities.postArrayList(ServerEntity.playersList, fileStream);
              Utilities.postArrayList(ServerEntity.structuresList, fileStream);
              System.out.println("Game data saved correctly!");
            }
            catch (IOException e)
            {
              System.err.println("Error while saving game data to file!");
              e.printStackTrace();
            }
            finally
            {
              fileStream.finalize();
            }
          }
          catch (Exception e)
          {
            System.err.println("Error while saving game data to file!");
            e.printStackTrace();
          }
        }
      }
    }, "Shutdown-thread"));

    // When the mode is neither persistent nor given a map, no file is read at all.
    if (activeGameMode.persistentPlay || activeGameMode.gameMap != null)
    {
      try
      {
        File saveFile = new File("save/gamemap.map");
        // Picks the source file. The save file is kept only when play is persistent and the file
        // exists; otherwise the mode's map under res is tried. For example, a persistent mode with
        // no save yet and map "arena.map" loads res/arena.map, and a non-persistent mode loads its
        // map even if a save exists.
        if (!saveFile.exists() || !activeGameMode.persistentPlay)
        {
          if (activeGameMode.gameMap != null)
          {
            saveFile = new File("res/" + activeGameMode.gameMap);
            if (!saveFile.exists())
            {
              System.out.println("Map \"" + saveFile + "\" not found! Using plain desert map!");
              saveFile = null;
            }
          }
          else
          {
            saveFile = null;
            System.out.println("Using plain desert map!");
          }
        }
        // A null file here means the plain desert map, so neither list is replaced.
        if (saveFile != null)
        {
          DataStream fileStream = new DataStream(saveFile, false);

          try
          {
            ServerEntity.playersList = (ArrayList<Player>) Utilities.getArrayList(fileStream, new Player());
            ServerEntity.structuresList = (ArrayList<Structure>) Utilities.getArrayList(fileStream, new Structure());
            System.out.println("Map data from \"" + saveFile + "\" loaded correctly!");
          }
          catch (IOException e)
          {
            System.err.println("Error while loading map data from file!");
          }
          finally
          {
            fileStream.finalize();
          }
        }
      }
      catch (Exception e)
      {
        System.err.println("Error while loading map data from file!");
      }

    }

    ServerSocket serverSocket;
    try
    {
      // If the port cannot be bound, main returns; the shutdown hook still runs when the JVM
      // exits.
      serverSocket = new ServerSocket(serverSettings.serverPort);

      System.out.println("Server started on port " + serverSettings.serverPort + "!");
    }
    catch (IOException e)
    {
      System.err.println("Unable to start a server!");
      e.printStackTrace();
      return;
    }
    // The loop has no exit; the server stops through the close command's System.exit or by process
    // termination, and both run the shutdown hook.
    while (true)
    {
      try
      {
        Socket socket = serverSocket.accept();

        synchronized (connectionsList) {
          // Adding at the end gives the new client the next ID in idlist order.
          connectionsList.add(new ServerEntity(socket, activeGameMode));
        }
        System.out.println("New client accepted!");
      }
      catch (IOException e)
      {
        System.err.println("Error accepting client!");
      }
    }
  }

  /**
   * Commands are matched case-insensitively. Anyone may use killme and kills, and the remaining
   * commands need administrator. A non-administrator who sends anything else gets "Invalid
   * command!" back on their own stream.
   */
  public static void processCommand (String command, ServerEntity sender, boolean administrator) throws IOException
  {
    String lowerCasedCommand = command.toLowerCase();
    if (lowerCasedCommand.equals("killme"))
    {
      // The kill and the chat notice go to every stream in NetworkManager, so all clients see the
      // suicide.
      ServerCommands.killPlayer(NetworkManager.getStreamsList(), sender.thisPlayer, sender.playerId, null, activeGameMode);
      ServerCommands.postChatMessage(NetworkManager.getStreamsList(), sender.thisPlayer.nickname + " suicided!");
      System.out.println(sender.thisPlayer.nickname + " suicided!");
    }
    else
    {
      if (lowerCasedCommand.equals("kills"))
      {
        ServerCommands.postChatMessage(sender.stream, "You killed " + sender.killsNumber + " people.");
      }
      else
      {
        if (administrator)
        {
          if (lowerCasedCommand.equals("close"))
          {
            System.out.println("Closing server...");
            System.exit(0);
          }
          else
          {
            if (lowerCasedCommand.equals("idlist"))
            {
              // The counter goes up for every entry, including those with no player yet, so the
              // printed ID stays equal to the list index that adminswitch expects.
              int i = 0;
              synchronized (connectionsList)
              {
                for (ServerEntity se : connectionsList)
                {
                  if (se.thisPlayer != null)
                  {
                    System.out.println("Player " + se.thisPlayer.nickname + " with ID: " + i + " is " + (se.administrator ? "" : "not ") + "administrator.");
                  }
                  i++;
                }
              }
            }
            else
            {
              if (lowerCasedCommand.startsWith("adminswitch "))
              {
                try
                {
                  // Takes the text after the last space as the ID, so "adminswitch 2" flips the
                  // administrator flag of connection 2. A non-number or an index outside the list
                  // is caught below and only prints an error.
                  int adminSwitchId = Integer.parseInt(lowerCasedCommand.substring(lowerCasedCommand.lastIndexOf(' ') + 1));
                  connectionsList.get(adminSwitchId).administrator = !connectionsList.get(adminSwitchId).administrator;
                  System.out.println("Command executed!");
                }
                catch (Exception e)
                {
                  System.err.println("Error while completing this operation!");
                }
              }
              else
              {
                if (lowerCasedCommand.equals("scores"))
                {
                  synchronized (connectionsList)
                  {
                    // Built while holding the lock, so no client is added while the scores are
                    // read.
                    new ScoresPrinter(connectionsList);
                  }
                }
                else
                {

                  if (lowerCasedCommand.equals("money"))
                  {
                    // Adds one million to the sender's money.
                    sender.thisPlayer.money += 1000000;
                    ServerCommands.postChatMessage(sender.stream, "Money cheat enabled!");
                  }
                  else
                  {
                    if (lowerCasedCommand.equals("speedup"))
                    {
                      sender.thisPlayer.speed *= 2;
                      // The changed speed is re-sent as the sender's static player data, so that
                      // client moves at the new speed.
                      ServerCommands.postStaticPlayer(sender.stream, sender.thisPlayer, sender.playerId);
                      ServerCommands.postChatMessage(sender.stream, "Speed cheat enabled, speed doubled!");
                    }
                    else
                    {
                      if (lowerCasedCommand.equals("speeddown"))
                      {
                        sender.thisPlayer.speed /= 2;
                        ServerCommands.postStaticPlayer(sender.stream, sender.thisPlayer, sender.playerId);
                        ServerCommands.postChatMessage(sender.stream, "Speed cheat enabled, speed halved!");
                      }
                      else
                      {

                        // Reached for any unknown command from an administrator; a null sender
                        // gets the reply on the server console instead of a chat stream.
                        if (sender != null)
                        {
                          ServerCommands.postChatMessage(sender.stream, "Invalid command!");
                        }
                        else
                        {
                          System.out.println("Invalid command!");
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
        else
        {
          ServerCommands.postChatMessage(sender.stream, "Invalid command!");
        }
      }
    }
  }
}
