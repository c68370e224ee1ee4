/*
 * Shows a window ranking connected players by kills. The constructor keeps only connections that
 * carry a player and sorts them from most kills to fewest. It then fills a read-only scrolling
 * text area in a new frame and makes the frame visible.
 */
package melrobex.sbw2d.service;

import melrobex.sbw2d.networking.ServerEntity;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.ArrayList;

import javax.swing.JFrame;

public final class ScoresPrinter {

	public ScoresPrinter(ArrayList<ServerEntity> connectionsList) {
		// A connection whose thisPlayer is null is skipped, so the ranking and its numbering cover
		// only entries that have a player.
		ArrayList<ServerEntity> players = new ArrayList<ServerEntity>();

		for (ServerEntity connection: connectionsList) {
			if (connection.thisPlayer != null) {
				players.add(connection);
			}
		}

		// This is a descending bubble sort: a pair swaps only when the left entry has strictly
		// fewer kills, so ties keep connection order. For example, kills 3, 7, 5 end as 7, 5, 3.
		for (int i = 0; i < players.size(); i++) {
			for (int j = 0; j < players.size() - 1; j++) {
				if (players.get(j).killsNumber < players.get(j + 1).killsNumber) {
					ServerEntity buffer = players.get(j);
					players.set(j, players.get(j + 1));
					players.set(j + 1, buffer);
				}
			}
		}

		JFrame scoresFrame = new JFrame("SandBox Wars 2D - Scores List");
		scoresFrame.setLocationByPlatform(true);
		scoresFrame.setSize(600, 600);
		JTextScroll outputList = new JTextScroll(22, 31);
		scoresFrame.add(outputList.getScrollPane(), BorderLayout.CENTER);

		outputList.setFont(new Font("Courier New", Font.BOLD, 20));
		outputList.setEditable(false);

		if (players.size() <= 0) {
			outputList.append("No connected Player!");
		}

		int i = 0;
		for (ServerEntity connection: players) {
			outputList.append((i + 1) + ". " + connection.thisPlayer.nickname + " with " + connection.killsNumber + " kills!\n");
			i++;
		}

		scoresFrame.setVisible(true);
	}
}
