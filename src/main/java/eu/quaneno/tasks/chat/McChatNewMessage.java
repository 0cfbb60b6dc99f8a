/*
 * Turns raw chat input into a new message. It trims the text and takes a leading 1-to-3-digit
 * number as the recipient id, removing it from the text. Then it builds the message with the user
 * id, the last GPS position and the current time, and queues a task after itself to add the
 * message.
 */
package eu.quaneno.tasks.chat;

import eu.quaneno.core.UserSettings;
import eu.quaneno.model.ChatMessage;
import eu.quaneno.model.Point;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class McChatNewMessage extends Mc_Task {
	private String content;
	
	@Override
	public void process() {
		Utils.checkNonNull(content, "Need to call setContent before enqueuing task");
		
		int userIdRemote = UserSettings.getInstance().getUserId();
		content = content.trim();
		/*
		a number of one to three digits near the start of the message,
		after at most ten non-digit characters, is taken as recipient
		and stripped from the content
		 */
		Pattern pattern = Pattern.compile("^(\\D{0,10}\\s*)(\\d{1,3})\\s*(\\D.*)$", Pattern.DOTALL);
		Matcher matcher = pattern.matcher(content);
		
		int recipientUserId = 0;
		if (matcher.find()) {
			String smallNumber = matcher.group(2);
			String newContent = matcher.group(3);
			
			if (smallNumber != null && newContent != null) {
				try {
					recipientUserId = Integer.parseInt(smallNumber);
					content = newContent.trim();
				} catch (NumberFormatException e) {}
			}
		}
		
		// After stripping, text of zero or one character is dropped without sending, yet the task
		// still finishes.
		if (content.length() > 1) {
			Point lastGpsPoint = dataSet().getLastGpsPoint();
			// With no GPS point yet, latitude and longitude are sent as 0.
			double lastGpsLat = lastGpsPoint != null ? lastGpsPoint.getX() : 0;
			double lastGpsLon = lastGpsPoint != null ? lastGpsPoint.getY() : 0;
			long currentTimeForSending = System.currentTimeMillis();
			
			ChatMessage newChatMessage = new ChatMessage(
				false,
				0,
				-1,
				userIdRemote,
				(byte) 0,
				(short) recipientUserId,
				lastGpsLat,
				lastGpsLon,
				currentTimeForSending,
				content
			);
			addAfterSelfInChain(
				new McChatNewMessageAdd()
					.setChatMessage(newChatMessage)
					.setExecutionDelay(0)
			);
		}
		done();
	}
	
	public McChatNewMessage setContent(String content) {
		Utils.checkNonNull(content, "Content cannot be null");
		this.content = content;
		return this;
	}
}
