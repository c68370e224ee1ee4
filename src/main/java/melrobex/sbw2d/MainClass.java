/*
 * Starts the game as client or server, chosen by command-line flags or by a small launcher window.
 * Flags -server and -client pick a side, and the last one given wins; with -nogui the chosen side
 * runs directly on the calling thread. Otherwise a two-button frame appears, and a flag or button
 * press starts a thread that hides the frame, runs ClientMain.main or ServerMain.main with the
 * saved arguments and exits the process when it returns. Side choice and arguments are kept in
 * static fields shared by all instances.
 */
package melrobex.sbw2d;

import melrobex.sbw2d.service.Utilities;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;

@SuppressWarnings("serial")
public class MainClass implements ActionListener, Runnable{
	private static JFrame mainFrame;
	private static JButton client, server;	
	private static String[] arguments;
	private static boolean isClient;
	public static void main (String[] args) {
		boolean guiEnabled = true;
		boolean startServer = false;
		boolean startClient = false;
		
		for (int i = 0; i < args.length; i++) { 
			String lowerCasedArg = args[i].toLowerCase();
			if (lowerCasedArg.equals("-nogui")) guiEnabled = false;
			else if (lowerCasedArg.equals("-server")) {
				if (startClient) System.err.println("You can't start both client and server with a single launch!");
				startServer = true;
				startClient = false;
			} else if (lowerCasedArg.equals("-client")) {
				if (startServer) System.err.println("You can't start both client and server with a single launch!");
				startServer = false;
				startClient = true;
			} 
		}
		
		arguments = args;
		
		// With -nogui the chosen side runs on this thread and no launcher frame is made.
		if (!guiEnabled && startServer) {
			ServerMain.main(args);
			return;
		} else if (!guiEnabled && startClient) {
			ClientMain.main(args);
			return;
		}
		
		JFrame.setDefaultLookAndFeelDecorated(true);
		mainFrame = new JFrame("SandBox Wars 2D - Sam Rivers");
		mainFrame.setSize(300,150);
		mainFrame.setResizable(false);
		mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		int w = mainFrame.getSize().width;
		int h = mainFrame.getSize().height;
		// Centers the frame; a 1920x1080 screen gives (1920-300)/2 = 810 and (1080-150)/2 = 465.
		int x = (dim.width-w)/2;
		int y = (dim.height-h)/2;
		mainFrame.setLocation(x, y);

		client = new JButton("PLAY NOW!");
		server = new JButton("Server");

		client.setFont(new Font("Courier New", Font.BOLD, 30));
		server.setFont(new Font("Courier New", Font.BOLD, 17));

		client.addActionListener(new MainClass());
		server.addActionListener(new MainClass());

		mainFrame.setLayout(new GridLayout(2,1));

		mainFrame.add(client);
		mainFrame.add(server);

		mainFrame.setVisible(true);
		
		if (startServer) {
			Utilities.redirectStreamsToGraphical();
			isClient = false;
			new Thread(new MainClass()).start();
		
		} else if (startClient) {
			isClient = true;
			new Thread(new MainClass()).start();
			
		}
	}
	@Override
	public void actionPerformed(ActionEvent ae) {
		// Each button has its own listener instance, but both compare against the shared static
		// buttons and set the shared isClient before starting the thread.
		if (ae.getSource() == client) {
			isClient = true;
			new Thread(this).start();
		}
		else if (ae.getSource() == server) {
			Utilities.redirectStreamsToGraphical();
			isClient = false;
			new Thread(this).start();
		}
		
	}
	@Override
	public void run() {
		mainFrame.setVisible(false);
		if (isClient) ClientMain.main(arguments);
		else ServerMain.main(arguments);
		// The process ends once the chosen main returns, which also closes the launcher window.
		System.exit(0);
	}

}
