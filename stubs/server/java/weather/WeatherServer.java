package weather;

import com.NordeNo.tools.LauarUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the outside weather service the app downloads from (weather, almanac and
 * constellation fortunes), which cannot be reached here. It listens on a loopback port; the JVM's
 * proxy setting (http.proxyHost=127.0.0.1, http.proxyPort) sends the app's requests for
 * http://weather.example/... to it, so the app keeps its URLs. Every answer is one line of UTF-8
 * XML in the shape the app's parsers read, computed from the request:
 * <ul>
 * <li>/xml/weather/weather_and.jsp?cid=ID: five days from today for a city of the list
 * (src/main/res/raw/city, or the file named by the "weather.cities" property);</li>
 * <li>/xml/almanac_new.jsp?d=yyyyMMdd: that day's almanac;</li>
 * <li>/xml/constell.jsp?cid=1..12: today's and tomorrow's fortune of that sign.</li>
 * </ul>
 * Unknown paths, ids and dates answer 404. Run alone: java weather.WeatherServer [port].
 */
public class WeatherServer {

	private static final String[] WEEK = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
	private static final String[] CONDITIONS = { "晴", "多云", "阴", "小雨", "晴转多云", "多云转阴", "阵雨", "雷阵雨",
			"中雨", "小雪", "雾", "阴转小雨" };
	/** Below freezing there is no rain: these instead. */
	private static final String[] COLD_CONDITIONS = { "晴", "多云", "阴", "小雪", "晴转多云", "多云转阴", "中雪", "雾" };
	private static final String[] WIND_TYPES = { "北风", "东北风", "东风", "东南风", "南风", "西南风", "西风", "西北风",
			"无持续风向" };
	private static final String[] WIND_POWERS = { "微风", "3-4级", "4-5级", "5-6级" };
	/** Words of the 23 index fields of the "others" line, in the app's order, mild to strong. */
	private static final String[][] INDEX_WORDS = { { "最弱", "弱", "中等", "强" }, { "舒适", "较舒适", "较不舒适" },
			{ "良", "中", "较差" }, { "弱", "中等", "强" }, { "无", "低", "中" }, { "寒冷", "较冷", "舒适", "炎热" },
			{ "不开启", "部分开启", "开启" }, { "适宜", "较适宜", "不宜" }, { "适宜", "较适宜", "不宜" },
			{ "少发", "较易发", "易发" }, { "保湿", "滋润", "控油" }, { "适宜", "较适宜", "不宜" },
			{ "较低", "正常", "偏高" }, { "适宜", "较适宜", "不宜" }, { "良好", "一般", "较差" },
			{ "适宜", "较适宜", "不宜" }, { "适宜", "较适宜", "不宜" }, { "不带伞", "带伞" }, { "良好", "一般", "较差" },
			{ "适宜", "较适宜", "不宜" }, { "适宜", "较适宜", "不宜" }, { "适宜", "一般", "不宜" },
			{ "适宜", "较适宜", "不宜" } };
	private static final String[] ACTIVITIES = { "祭祀", "祈福", "出行", "嫁娶", "开市", "动土", "入宅", "移徙", "纳财",
			"裁衣", "会友", "求医", "安床", "修造", "立券", "交易" };
	private static final String[] GODS = { "天德", "月德", "天恩", "母仓", "时德", "民日", "驿马", "天后", "福生", "玉堂" };
	private static final String[] BAD_GODS = { "月破", "大耗", "四击", "九空", "往亡", "天吏", "致死", "五虚", "血忌", "天刑" };
	private static final String[] DIRECTIONS = { "正东", "东南", "正南", "西南", "正西", "西北", "正北", "东北" };
	private static final String STEMS = "甲乙丙丁戊己庚辛壬癸";
	private static final String BRANCHES = "子丑寅卯辰巳午未申酉戌亥";
	private static final String ANIMALS = "鼠牛虎兔龙蛇马羊猴鸡狗猪";
	private static final String ELEMENTS = "木木火火土土金金水水";
	private static final String[] SHA = { "南", "东", "北", "西" };
	private static final String[] SIGNS = { "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座",
			"射手座", "摩羯座", "水瓶座", "双鱼座" };
	/** First day (month * 100 + day) of each sign, from Aries on. */
	private static final int[] SIGN_START = { 321, 420, 521, 622, 723, 823, 923, 1024, 1123, 1222, 120, 219 };
	private static final String[] LUCK_DAYS = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };
	private static final String[] MOODS = { "状态平平，宜稳中求进", "心情愉快，做事顺手", "贵人相助，机会增多",
			"压力稍大，注意休息", "灵感充沛，适合学习新事物" };
	private static final String[] ADVICE = { "理财宜保守", "感情上多些沟通", "工作中注意细节", "适合与朋友聚会",
			"出门记得关注天气" };

	private final HttpServer mServer;
	private final Map<String, String> mCities = new HashMap<String, String>();

	private WeatherServer(int port) throws IOException {
		String cityFile = System.getProperty("weather.cities", "src/main/res/raw/city");
		for (String line : Files.readAllLines(Paths.get(cityFile), StandardCharsets.UTF_8)) {
			String[] item = line.trim().split(" ");
			if (item.length >= 3) {
				mCities.put(item[0], item[1]);
			}
		}
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/** Starts the stand-in on the given loopback port; 0 takes a free one. */
	public static WeatherServer start(int port) throws IOException {
		return new WeatherServer(port);
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		WeatherServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("weather stand-in on 127.0.0.1:" + server.port());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		String body = null;
		if (path.equals("/xml/weather/weather_and.jsp")) {
			body = weather(query.get("cid"));
		} else if (path.equals("/xml/almanac_new.jsp")) {
			body = almanac(query.get("d"));
		} else if (path.equals("/xml/constell.jsp")) {
			body = constellation(query.get("cid"));
		}
		byte[] bytes = (body == null ? "not found" : body + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** A number from 0 to n - 1 that depends only on the given keys. */
	private static int pick(int n, Object... keys) {
		int h = 17;
		for (Object key : keys) {
			h = h * 31 + String.valueOf(key).hashCode();
		}
		h ^= h >>> 13;
		h *= 0x5bd1e995;
		h ^= h >>> 15;
		return Math.floorMod(h, n);
	}

	private static long epochDay(Calendar c) {
		return Math.floorDiv(c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET),
				86400000L);
	}

	/**
	 * Unlike a real forecast, nothing here is observed: every temperature, condition and wind is
	 * pick over the city id and day number, so the same city gives the same answer all day. Only
	 * the month moves the base, through season = round(12 cos((month - 6) π / 6)) with a 0-based
	 * month: July (6) adds 12 and January (0) takes 12 off, on top of 8 plus 0 to 13 set by the
	 * id.
	 */
	private String weather(String cid) {
		String name = cid == null ? null : mCities.get(cid);
		if (name == null) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		// A city's climate: a base temperature set by its id, lower in winter months.
		int month = c.get(Calendar.MONTH);
		int season = (int) Math.round(12 * Math.cos((month - 6) * Math.PI / 6));
		int base = 8 + pick(14, cid) + season;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><weather><content city=\"")
				.append(name).append("\">");
		xml.append("<date>").append(new SimpleDateFormat("yyyy-MM-dd HH:00").format(c.getTime())).append("</date>");
		int[] low = new int[5];
		int[] high = new int[5];
		String[] day = new String[5];
		for (int i = 0; i < 5; i++) {
			long d = epochDay(c) + i;
			low[i] = base - 6 + pick(5, cid, d, "low");
			high[i] = low[i] + 4 + pick(7, cid, d, "high");
			day[i] = condition(high[i], cid, d, "day");
		}
		// The current temperature is no reading but the midpoint of today's made-up low and high,
		// with integer division: 10 and 16 give 13.
		xml.append("<realTimeTem>").append((low[0] + high[0]) / 2).append("℃</realTimeTem>");
		String[] tags = { "today", "tomorrow", "third", "fourth", "fifth" };
		for (int i = 0; i < 5; i++) {
			long d = epochDay(c);
			xml.append('<').append(tags[i]).append('>');
			xml.append("<date>").append(c.get(Calendar.YEAR)).append('年').append(c.get(Calendar.MONTH) + 1)
					.append('月').append(c.get(Calendar.DAY_OF_MONTH)).append("日</date>");
			xml.append("<weekday>").append(WEEK[c.get(Calendar.DAY_OF_WEEK) - 1]).append("</weekday>");
			xml.append("<temRange>").append(low[i]).append('～').append(high[i]).append("℃</temRange>");
			xml.append("<conditionDay>").append(day[i]).append("</conditionDay>");
			xml.append("<conditonNight>").append(condition(low[i] + 2, cid, d, "night"))
					.append("</conditonNight>");
			xml.append("<windTypeDay>").append(WIND_TYPES[pick(WIND_TYPES.length, cid, d, "wind")])
					.append("</windTypeDay>");
			xml.append("<windPowerDay>").append(WIND_POWERS[pick(WIND_POWERS.length, cid, d, "power")])
					.append("</windPowerDay>");
			if (i == 0) {
				xml.append("<others>").append(others(cid, d, day[0], low[0], high[0])).append("</others>");
			}
			xml.append("</").append(tags[i]).append('>');
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return xml.append("</content></weather>").toString();
	}

	private static String condition(int temperature, Object... keys) {
		String[] list = temperature <= 0 ? COLD_CONDITIONS : CONDITIONS;
		return list[pick(list.length, keys)];
	}

	/** The 25-field index line: the date and city id, then the 23 index words. */
	private static String others(String cid, long d, String condition, int low, int high) {
		boolean wet = condition.contains("雨") || condition.contains("雪");
		boolean sunny = condition.startsWith("晴");
		int mean = (low + high) / 2;
		StringBuilder line = new StringBuilder().append(d).append('|').append(cid);
		for (int i = 0; i < INDEX_WORDS.length; i++) {
			String[] words = INDEX_WORDS[i];
			int level;
			if (i == 0 || i == 3) { // 紫外线, 防晒: strong in sun, weakest in rain
				level = sunny ? words.length - 1 : wet ? 0 : 1;
			} else if (i == 5) { // 穿衣 follows the temperature
				level = mean < 5 ? 0 : mean < 15 ? 1 : mean < 26 ? 2 : 3;
			} else if (i == 17) { // 雨伞
				level = wet ? 1 : 0;
			} else if (i == 7 || i == 8 || i == 11 || i == 15 || i == 16 || i == 19 || i == 22) {
				level = wet ? words.length - 1 : pick(words.length - 1, cid, d, i); // outdoor ones
			} else {
				level = pick(words.length, cid, d, i);
			}
			line.append(i % 2 == 0 ? '|' : ' ').append(words[level]);
		}
		return line.toString();
	}

	/**
	 * Only the lunar date, sign, weekday, stem and branch, element and clash follow from the date
	 * itself. The suitable and avoided activities, gods, directions and the peng line are pick
	 * over the day number, not drawn from almanac rules as a real almanac's are.
	 */
	private static String almanac(String date) {
		if (date == null || !date.matches("\\d{8}")) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		format.setLenient(false);
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(format.parse(date));
		} catch (ParseException e) {
			return null;
		}
		long d = epochDay(c);
		// 1970-01-01 was a 辛巳 day: stem 7, branch 5.
		int stem = (int) Math.floorMod(d + 7, 10L);
		int branch = (int) Math.floorMod(d + 5, 12L);
		int md = (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><almanac");
		attr(xml, "chinaCalendar", LauarUtil.getLauar(c));
		attr(xml, "constell", SIGNS[sign(md)]);
		attr(xml, "week", WEEK[c.get(Calendar.DAY_OF_WEEK) - 1]);
		attr(xml, "suitable", words(ACTIVITIES, 4, d, "suitable"));
		attr(xml, "avoid", words(ACTIVITIES, 3, d, "suitable", "avoid"));
		attr(xml, "ganzhi", "" + STEMS.charAt(stem) + BRANCHES.charAt(branch) + "日");
		attr(xml, "auspic", words(GODS, 3, d, "auspic"));
		attr(xml, "inauspic", words(BAD_GODS, 3, d, "inauspic"));
		attr(xml, "urakata", "喜神" + DIRECTIONS[pick(8, d, "xi")] + " 财神" + DIRECTIONS[pick(8, d, "cai")]);
		attr(xml, "five", ELEMENTS.charAt(stem) + "");
		attr(xml, "rush", "冲" + ANIMALS.charAt((branch + 6) % 12) + "煞" + SHA[branch % 4]);
		attr(xml, "peng", STEMS.charAt(stem) + "日" + words(ACTIVITIES, 1, d, "peng") + "不宜");
		return xml.append("/>").toString();
	}

	private static int sign(int md) {
		int result = 9; // 摩羯座 spans the turn of the year
		for (int i = 0; i < SIGN_START.length; i++) {
			int start = SIGN_START[i];
			int end = SIGN_START[(i + 1) % 12];
			if (start < end ? md >= start && md < end : md >= start || md < end) {
				result = i;
			}
		}
		return result;
	}

	/**
	 * n neighbouring words of the list, from a place chosen by the date and the first key; a second
	 * key takes the n words after the first key's, so the two never share a word.
	 */
	private static String words(String[] list, int n, long d, String... keys) {
		StringBuilder result = new StringBuilder();
		int first = pick(list.length, d, keys[0]) + (keys.length > 1 ? 4 : 0);
		for (int i = 0; i < n; i++) {
			if (i > 0) {
				result.append(' ');
			}
			result.append(list[(first + i) % list.length]);
		}
		return result.toString();
	}

	private static void attr(StringBuilder xml, String name, String value) {
		xml.append(' ').append(name).append("=\"").append(value).append('"');
	}

	private static String constellation(String cid) {
		int sign;
		try {
			sign = Integer.parseInt(cid);
		} catch (NumberFormatException e) {
			return null;
		}
		if (sign < 1 || sign > 12) {
			return null;
		}
		long today = epochDay(Calendar.getInstance());
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><constellation");
		attr(xml, "name", SIGNS[sign - 1]);
		attr(xml, "fortune", fortune(sign, today));
		attr(xml, "fortuneSec", fortune(sign, today + 1));
		return xml.append("/>").toString();
	}

	/** Ratings 1..5 (overall, love, work, money), health, negotiation, lucky day, number, match, text. */
	private static String fortune(int sign, long d) {
		StringBuilder line = new StringBuilder();
		for (String key : new String[] { "zh", "aq", "gz", "lc" }) {
			line.append(1 + pick(5, sign, d, key)).append('|');
		}
		line.append(60 + pick(40, sign, d, "jk")).append("%|");
		line.append(60 + pick(40, sign, d, "st")).append("%|");
		line.append(LUCK_DAYS[pick(7, sign, d, "day")]).append('|');
		line.append(1 + pick(9, sign, d, "num")).append('|');
		line.append(SIGNS[pick(12, sign, d, "match")]).append('|');
		line.append(SIGNS[sign - 1]).append("今日").append(MOODS[pick(MOODS.length, sign, d, "mood")]).append('，')
				.append(ADVICE[pick(ADVICE.length, sign, d, "advice")]).append('。');
		return line.toString();
	}
}
