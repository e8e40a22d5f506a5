/*
 * Pushes phone events to a connected BLE device: an SMS content observer and a call-state listener
 * turn new unread texts, incoming calls and missed calls into protocol commands handed to
 * BleCommandManager, and they skip any event that arrives while BleCommander reports no
 * connection. Both paths reload the push switches from Prefs on each event, look up a contact
 * name, and go through pushMessage, which trims names and bodies to the protocol limits on whole
 * UTF-8 characters. Static unread SMS and missed-call counts, seeded in onCreate, are compared
 * with fresh provider counts, so an SMS push or a missed-call count goes out only when the number
 * changed. Commands carry the service as their first argument, and onBluetoothSuccessCallBack
 * chains follow-up commands off the ones that succeeded: a timestamp, the missed-call count and
 * the SMS count.
 */
package cn.torromex.appscomm.pedometer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.BleCommandManager;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.bluetooth.protocol.command.PhoneCommand;
import cn.torromex.appscomm.pedometer.bluetooth.protocol.command.SmsFieldCommand;
import cn.torromex.appscomm.pedometer.bluetooth.protocol.command.SmsPayloadCommand;
import cn.torromex.appscomm.pedometer.callback.BluetoothCallback;
import cn.torromex.appscomm.pedometer.util.BleCommander;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.Prefs;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class MessagePushNewService extends Service implements BluetoothCallback
{

	private static final Class<?>	TAG					= MessagePushNewService.class;

	/** 来电类型 */
	private static final byte		CALL_TYPE_INCOMING	= 0;

	/** 未接来电类型 */
	private static final byte		CALL_TYPE_MISSED	= 2;

	/** 是否推送短信 */
	private boolean					smsEnabled			= false;

	/** 是否推送来电 */
	private boolean					callEnabled			= false;

	/** 是否推送未接来电 */
	private boolean					missedCallEnabled	= false;

	/**
	 * Carrier passed to pushMessage for both calls and texts; type is set only by the
	 * three-argument constructor, so SMS instances from getLatestUnreadSms keep type 0, and date
	 * is read only on the SMS path.
	 */
	class SmsInfo
	{
		public String	name;
		public String	number;
		public byte		type;
		public String	body;
		public long		date;

		public SmsInfo()
		{
		}

		public SmsInfo(String name, String number, byte type)
		{
			this.name = name;
			this.number = number;
			this.type = type;
		}

		@Override
		public String toString()
		{
			return "\u59d3\u540d:" + this.name + " \u7535\u8bdd\u53f7\u7801:" + this.number + " \u5185\u5bb9:" + this.body + " \u7c7b\u578b:" + this.type;
		}
	}

	/** 未读短信数 */
	private static int		unreadSmsCount		= 0;

	/** 未读来电数 */
	private static int		unreadCallCount		= 0;

	private TelephonyManager	telephonyManager;

	/**
	 * Static, so the last seen state outlives a single listener call and even a new service
	 * instance; RINGING stored here followed by IDLE is what marks a missed call.
	 */
	private static int		lastCallState		= TelephonyManager.CALL_STATE_IDLE;

	/** 上次电话状态变化的时间 */
	private long			lastCallTime;

	/** 自己记录最后的电话号码 */
	private String			lastNumber			= "";

	/** 自己记录最后的联系人姓名 */
	private String			lastContactName		= "";

	private CallStateListener	phoneStateListener;

	/**
	 * Assigned in onCreate; being static, it points at the service instance created last.
	 */
	public static MessagePushNewService	instance			= null;

	/** 短信改变观察者 */
	private final ContentObserver	smsObserver			= new SmsObserver();

	/**
	 * Returning null makes the service unbindable, so it runs only when started.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * If any read throws, including unboxing a missing or non-Boolean value, all three switches
	 * become true, overwriting those already read.
	 */
	private void loadNotifySettings()
	{
		try
		{
			callEnabled = (Boolean) Prefs.get("push_call", 4);
			missedCallEnabled = (Boolean) Prefs.get("push_miscall", 4);
			smsEnabled = (Boolean) Prefs.get("push_sms", 4);
		}
		catch (Exception e)
		{
			callEnabled = true;
			missedCallEnabled = true;
			smsEnabled = true;
		}
		Logger.log(TAG, "\u901a\u77e5\u8bbe\u7f6e\u72b6\u6001 \u6765\u7535(" + callEnabled + ") \u672a\u63a5\u6765\u7535(" + missedCallEnabled + ") \u77ed\u4fe1(" + smsEnabled + ")");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Logger.log(TAG, "\u7535\u8bdd/\u77ed\u4fe1 \u63a8\u9001\u670d\u52a1\u542f\u52a8......");
		instance = this;
		loadNotifySettings();

		// 注册短信观察者
		this.getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, smsObserver);

		// 第一次启动时检测未读短信数量
		unreadSmsCount = countUnreadSms(this.getApplicationContext());

		// 第一次启动时检测未接来电数量
		unreadCallCount = countMissedCalls(this.getApplicationContext());
		// 三星(SM-)及Nexus 6P机型上本地未接电话总数减1
		if (Build.MODEL.startsWith("SM-") || "Nexus 6P".equals(Build.MODEL))
		{
			// On models starting with SM- and on Nexus 6P the seeded count is one below the log,
			// e.g. 2 new missed calls are stored as 1, so a later check that still finds 2 sends
			// the count.
			unreadCallCount -= 1;
		}
		// 设置电话监听器
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		phoneStateListener = new CallStateListener();
		// The listener runs until onDestroy, which stops it with the SMS observer.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		getContentResolver().unregisterContentObserver(smsObserver);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	/***
	 * 获取未读短信数量
	 */
	public static int countUnreadSms(Context context)
	{
		Cursor cur = null;
		int count = 0;
		try
		{
			// type = 1 is the inbox and read = 0 unread, so only received unread texts count; a
			// null cursor or a query exception gives 0.
			cur = context.getContentResolver().query(Uri.parse("content://sms"), null, "type = 1 and read = 0", null, null);
			if (cur != null)
			{
				count = cur.getCount();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cur != null)
			{
				cur.close();
			}
		}

		return count;
	}

	/***
	 * 获取未接来电数量
	 */
	public static int countMissedCalls(Context context)
	{
		Cursor cur = null;
		int count = 0;
		try
		{
			// type = 3 is CallLog.Calls.MISSED_TYPE and new = 1 marks entries not yet
			// acknowledged; a null cursor or an exception gives 0.
			cur = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, "type = 3 and new = 1", null, null);
			if (cur != null)
			{
				count = cur.getCount();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cur != null)
			{
				cur.close();
			}
		}
		return count;
	}

	/***
	 * 通过电话号码获取联系人姓名
	 */
	private String lookupContactName(String number)
	{
		// 查联系人名字
		try
		{
			// The phone filter URI matches contacts by number; only the first row's display_name
			// is used, and null comes back on no match, a null name, or any exception.
			Uri uri = Uri.parse("content://com.android.contacts/data/phones/filter/" + number);
			Cursor cur = getContentResolver().query(uri, new String[] { "display_name" }, null, null, null);
			if (cur != null && cur.moveToFirst())
			{
				String contactName = cur.getString(0);
				Logger.log(TAG, contactName);
				cur.close();
				if (contactName != null)
				{
					return contactName;
				}
			}
			else
			{
				if (cur != null)
				{
					cur.close();
				}
				return null;
			}
		}
		catch (Exception e)
		{
			return null;
		}
		return null;
	}

	/***
	 * 查询最新短信数据
	 */
	public synchronized SmsInfo getLatestUnreadSms()
	{
		try
		{
			SmsInfo smsInfo = new SmsInfo();

			String[] projection = new String[] { "address", "person", "body", "date" };
			// Only unread inbox texts dated within the last 30 seconds qualify, newest first; e.g.
			// at 1,000,000 ms the bound is date > 970,000.
			String where = " type = 1 and read = 0 and  date >  " + (System.currentTimeMillis() - 30 * 1000);
			Cursor cur = getContentResolver().query(Uri.parse("content://sms/inbox"), projection, where, null, "date desc");
			if (null == cur)
			{
				// A null result makes pushMessage return without sending.
				return null;
			}
			if (cur.moveToFirst())
			{
				// 发件人号码
				String number = cur.getString(cur.getColumnIndex("address"));
				// The placeholder is overwritten by the lookup result, which may be null; it
				// survives only if that call throws.
				String name = "1";
				try
				{
					name = lookupContactName(number);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				String body = cur.getString(cur.getColumnIndex("body"));

				smsInfo.name = name;
				smsInfo.number = number;
				smsInfo.body = body;
				smsInfo.date = cur.getLong(cur.getColumnIndex("date"));
				cur.close();
				return smsInfo;
			}
			cur.close();
		}
		catch (Exception e)
		{
			return null;
		}
		return null;
	}

	/***
	 * 推送短信或电话数据
	 * 
	 * @param what
	 *            0=电话 1=短信
	 */
	public void pushMessage(int what, SmsInfo sms)
	{
		if (null == sms)
		{
			return;
		}

		try
		{
			String displayName;
			// An empty or null name falls back to the number as the label shown on the device.
			if (TextUtils.isEmpty(sms.name))
			{
				displayName = sms.number;
			}
			else
			{
				displayName = sms.name;
			}
			// The byte length in the default charset, UTF-8 on Android, is capped at
			// MAX_NAME_LENGTH and pulled back to a character start; the length given to the
			// command counts one terminator byte that the payload leaves out. E.g. "Tom" is 3
			// bytes, so nameLen is 4 and the payload holds 3 bytes.
			int nameLen = displayName.getBytes().length > ProtocolConstants.MAX_NAME_LENGTH ? ProtocolConstants.MAX_NAME_LENGTH : displayName.getBytes().length;
			nameLen = toCharacterStart(displayName.getBytes(), nameLen);
			// 长度多算一位结尾符
			nameLen = 1 + nameLen;

			// what 0 is a call, whose type picks incoming or missed; what 1 is an SMS; any other
			// value sends nothing.
			if (what == 0)
			{
				// PS:需要把结尾去掉再发送
				byte payload[] = new byte[nameLen - 1];
				// 不需要最后的结尾符
				System.arraycopy(displayName.getBytes(), 0, payload, 0, nameLen - 1);
				Logger.log(TAG, (sms.type == CALL_TYPE_INCOMING ? "--->\u6765\u7535" : "--->\u672a\u63a5\u6765\u7535") + " \u6574\u7406\u8981\u53d1\u9001\u7684\u59d3\u540d:" + displayName);
				if (sms.type == CALL_TYPE_MISSED)
				{
					// 如果是推送未接来电,先从命令缓存中清掉来电命令
					Logger.log(TAG, "-->\u53d1\u9001\u672a\u63a5\u524d\u5148\u6e05\u6389\u6765\u7535");
					// Built the same way as the incoming-call count command so its packet can be
					// matched; an equal packet still held by BleCommandManager is removed before
					// the missed-call push.
					BleCommand phoneCmd = new PhoneCommand(this, 2, ProtocolConstants.INCOMING_CALL_COUNT, (byte) 1);
					if (BleCommandManager.getInstance().contains(phoneCmd.getPacket()))
					{
						Logger.log(TAG, "-->\u547d\u4ee4\u7f13\u5b58\u4e2d\u5305\u542b\u672a\u63a5");
						BleCommandManager.getInstance().remove(phoneCmd.getPacket());
					}
				}
				// The name goes out as one payload command tagged with the call type; an incoming
				// call is followed by its count command.
				BleCommand emCmd = new SmsPayloadCommand(this, nameLen, sms.type, payload);
				BleCommandManager.getInstance().sendCommand(emCmd);
				// 发送来电条数
				if (sms.type == CALL_TYPE_INCOMING)
				{
					Logger.log(TAG, "--->\u6765\u7535 \u53d1\u9001\u6765\u7535\u6761\u6570");
					BleCommand cmd = new PhoneCommand(this, 2, ProtocolConstants.INCOMING_CALL_COUNT, (byte) 1);
					BleCommandManager.getInstance().sendCommand(cmd);
				}
			}
			else if (what == 1)
			{
				// Name (field 0), body (field 1) and time (field 2) are collected in list order
				// and handed to addCommands together.
				LinkedList<BleCommand> commands = new LinkedList<>();
				
				byte[] payload = new byte[nameLen - 1];
				System.arraycopy(displayName.getBytes(), 0, payload, 0, nameLen -1);
				Logger.log(TAG, "--->\u77ed\u4fe1 \u6574\u7406\u8981\u53d1\u9001\u7684\u59d3\u540d(" + displayName + ")");
				BleCommand emCmd = new SmsFieldCommand(this, nameLen, (byte) 0, payload);
				commands.add(emCmd);

				// 组合内容
				// An SMS without a body is pushed with an empty one.
				String smsBody = sms.body == null ? "" : sms.body;
				// The body is capped at MAX_CONTENT_LENGTH and trimmed to a whole character the
				// same way as the name.
				int len = smsBody.getBytes().length > ProtocolConstants.MAX_CONTENT_LENGTH ? ProtocolConstants.MAX_CONTENT_LENGTH : smsBody.getBytes().length;
				len = toCharacterStart(smsBody.getBytes(), len);
				len += 1; // 多算一位结尾符
				byte buffer[] = new byte[len - 1];
				System.arraycopy(smsBody.getBytes(), 0, buffer, 0, len - 1);
				Logger.log(TAG, "--->\u77ed\u4fe1 \u6574\u7406\u8981\u53d1\u9001\u7684\u5185\u5bb9(" + smsBody + ")");
				emCmd = new SmsFieldCommand(this, len, (byte) 1, buffer);
				commands.add(emCmd);
				
				// 组合时间
				String smsTime = new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date(sms.date));
				byte[] timeBuffer = smsTime.getBytes("US-ASCII");
				Logger.log(TAG, "--->\u77ed\u4fe1 \u6574\u7406\u8981\u53d1\u9001\u7684\u65f6\u95f4(" + smsTime + ")");
				// The pattern yields 15 ASCII characters; the declared length 16 adds the same one
				// terminator byte as the name and body fields.
				BleCommand timeCommand = new SmsFieldCommand(this, 16, (byte) 2, timeBuffer);
				commands.add(timeCommand);
				BleCommandManager.getInstance().addCommands(commands);
			}
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * A cut of bytes at len that falls inside a character moves back to that character's first
	 * byte, so the text sent ends on a whole character.
	 */
	private static int toCharacterStart(byte[] bytes, int len)
	{
		// Bytes of the form 10xxxxxx are UTF-8 continuation bytes. E.g. two three-byte characters
		// E4 BD A0 E5 A5 BD cut at 4: bytes[4] is A5, a continuation, so len becomes 3, where E5
		// starts a character and the loop stops, keeping one character. A len equal to the array
		// length means no cut and is returned unchanged.
		while (len < bytes.length && (bytes[len] & 0xC0) == 0x80)
		{
			len--;
		}
		return len;
	}

	@Override
	public void onBluetoothSuccessCallBack(Object result)
	{
		// Group selects call or SMS push; the first extra byte selects the step within it.
		if (result instanceof BleCommand)
		{
			BleCommand cmd = (BleCommand) result;
			byte group = cmd.getGroup();
			byte index = cmd.getExtra()[0];
			if (group == ProtocolConstants.GROUP_CALL_PUSH)
			{
				// After call-push step 2 succeeds, the current time goes out as a type-3 payload
				// of declared length 16.
				if (index == 2)
				{
					// 发送时间
					try
					{
						String smsTime = new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date());
						byte[] buffer = smsTime.getBytes("US-ASCII");
						Logger.log(TAG, "\u77ed\u4fe1 \u6574\u7406\u8981\u53d1\u9001\u7684\u65f6\u95f4(" + smsTime + ")");
						BleCommand emCmd = new SmsPayloadCommand(this, 16, (byte) 3, buffer);
						BleCommandManager.getInstance().sendCommand(emCmd);
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
				}
				else if (index == 3)
				{
					// 未接来电
					int missedNum = countMissedCalls(getApplicationContext());
					Logger.log(TAG, "\u6570\u636e\u5e93\u672a\u63a5\u6765\u7535\u6570\u91cf:" + missedNum + " \u672c\u5730\u672a\u8bfb\u6765\u7535\u6570\u91cf:" + unreadCallCount);
					if (missedNum != unreadCallCount && missedNum > 0)
					{
						Logger.log(TAG, "--->\u672a\u63a5 \u53d1\u9001\u672a\u63a5\u6765\u7535\u6761\u6570");
						BleCommand cmd2 = new PhoneCommand(this, 2, ProtocolConstants.MISSED_CALL_COUNT, (byte) missedNum);
						BleCommandManager.getInstance().sendCommand(cmd2);

					}
					else
					{
						Logger.log(TAG, "xxx\u672a\u63a5 \u81ea\u5df1\u6302\u65ad,\u4e0d\u53d1\u9001\u6570\u91cf");
					}

					unreadCallCount = missedNum;
					Logger.log(TAG, "\u66f4\u65b0\u672c\u5730\u672a\u8bfb\u6765\u7535\u6570\u91cf:" + unreadCallCount);
				}
			}
			else if (group == ProtocolConstants.GROUP_SMS_PUSH)
			{
				// Name and time successes are only logged; the body success queues the stored
				// unread SMS count as a priority command.
				if (index == 0)
				{
					Logger.log(TAG, "<---\u53d1\u9001\u77ed\u4fe1\u59d3\u540d\u6210\u529f,\u51c6\u5907\u53d1\u9001\u77ed\u4fe1\u65f6\u95f4...");
				}
				else if (index == 1)
				{
					Logger.log(TAG, "<---\u53d1\u9001\u77ed\u4fe1\u5185\u5bb9\u6210\u529f,\u51c6\u5907\u53d1\u9001\u8ba9\u8bbe\u5907\u663e\u793a!!!");
					BleCommand cmd2 = new PhoneCommand(this, 2, ProtocolConstants.SMS_COUNT, (byte) unreadSmsCount);
					BleCommandManager.getInstance().addPriorityCommand(cmd2);
				}
				else if (index == 2)
				{
					Logger.log(TAG, "<---\u53d1\u9001\u77ed\u4fe1\u65f6\u95f4\u6210\u529f,\u51c6\u5907\u53d1\u9001\u77ed\u4fe1\u5185\u5bb9...");
				}
			}
		}
	}

	/**
	 * Failed commands trigger no retry or follow-up.
	 */
	@Override
	public void onBluetoothFailedCallBack(Object object)
	{
	}

	/***
	 * 短信改变观察者
	 */
	private class SmsObserver extends ContentObserver
	{
		public SmsObserver()
		{
			// new Handler() binds to the looper of the creating thread; the field initializer runs
			// while the service is constructed, so onChange is delivered on that thread.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange)
		{
			// While disconnected the stored count is not refreshed, so the first change after
			// connecting compares against an older count.
			if (!BleCommander.getInstance().isConnected())
			{
				Logger.log(TAG, "\u8fd8\u6ca1\u6709\u8fde\u63a5\u8bbe\u5907,\u77ed\u4fe1\u4e0d\u5904\u7406...!!!");
				return;
			}

			// 重新加载设置
			loadNotifySettings();

			int unreadCount = countUnreadSms(getApplicationContext());
			Logger.log(TAG, "\u77ed\u4fe1\u6765\u4e86... mNum : " + unreadCount + " unReadsmsNum : " + unreadSmsCount);
			// Any change in the count, even a drop because texts were read, pushes the newest
			// recent unread text; the stored count moves only when a push is attempted, so with
			// SMS pushing off it keeps its old value.
			if (smsEnabled && (unreadCount != unreadSmsCount))
			{
				// 推送短信
				SmsInfo smsInfo = getLatestUnreadSms();
				pushMessage(1, smsInfo);
				unreadSmsCount = unreadCount;
				super.onChange(selfChange);
			}
		}
	}

	class CallStateListener extends PhoneStateListener
	{
		public CallStateListener()
		{
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			Logger.log(TAG, "\u7535\u8bdd\u72b6\u6001\u53d1\u751f\u6539\u53d8...");
			Logger.log(TAG, "state=" + state + "/incomingNumber=" + incomingNumber);
			if (!BleCommander.getInstance().isConnected())
			{
				Logger.log(TAG, "\u8fd8\u6ca1\u6709\u8fde\u63a5\u8bbe\u5907,\u6765\u7535\u4e0d\u5904\u7406...!!!");
				return;
			}

			// Changes within 200 ms of the last handled one are dropped without updating
			// lastCallTime or lastCallState, so a dropped RINGING is never remembered.
			if (Math.abs(System.currentTimeMillis() - lastCallTime) < 200)
			{
				Logger.log(TAG, "\u4e24\u6b21\u7535\u8bdd\u72b6\u6001\u53d8\u5316\u592a\u5feb\uff0c\u8df3\u8fc7...");
				return;
			}

			// 重新加载设置
			loadNotifySettings();

			// 记录本次电话状态变化时间
			lastCallTime = System.currentTimeMillis();
			// 当电话由 响铃 变 空闲 认为挂断则发送“未接来电”命令通知设备
			if (lastCallState == TelephonyManager.CALL_STATE_RINGING && state == TelephonyManager.CALL_STATE_IDLE && missedCallEnabled)
			{
				// An empty number falls back to the one saved while ringing; the zero placeholder
				// replaces a null number or one of two characters or fewer, after the name lookup.
				if (TextUtils.isEmpty(incomingNumber))
				{
					incomingNumber = lastNumber;
				}
				String name = lookupContactName(incomingNumber);
				if (incomingNumber == null || incomingNumber.length() <= 2)
				{
					incomingNumber = "00000000000";
				}
				pushMessage(0, new SmsInfo(name, incomingNumber, CALL_TYPE_MISSED));

			}
			// Saved before the switch for the next callback; RINGING then OFFHOOK means answered,
			// so the later IDLE is not treated as missed.
			lastCallState = state;
			switch (state)
			{
				// Answering and ending a call both send a hang-up command on every handled change
				// to these states, including right after a missed-call push.
				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_IDLE:
					// 发送挂断命令
					Logger.log(TAG, "--->\u6302\u65ad \u53d1\u9001\u6765\u7535\u6302\u65ad");
					BleCommand phoneCmd = new PhoneCommand(MessagePushNewService.this, 2, ProtocolConstants.CALL_HANG_UP, (byte) 1);
					BleCommandManager.getInstance().sendCommand(phoneCmd);
					break;
				case TelephonyManager.CALL_STATE_RINGING:

					Logger.log(TAG, "--CALL_STATE_RINGING--");
					// 查找联系人姓名
					String name = lookupContactName(incomingNumber);
					// 如果号码为空或号码不长
					if (incomingNumber == null || incomingNumber.length() <= 2)
					{
						incomingNumber = "00000000000";
					}
					// 保存来电号码
					lastNumber = incomingNumber;
					lastContactName = TextUtils.isEmpty(name) ? "" : name;

					if (callEnabled)
					{
						Logger.log(TAG, "\u6765\u7535.............\u59d3\u540d:" + name + "   \u53f7\u7801:" + incomingNumber);
						pushMessage(0, new SmsInfo(lastContactName, lastNumber, CALL_TYPE_INCOMING));
					}

					break;
				default:
					break;
			}
		}
	}

}
