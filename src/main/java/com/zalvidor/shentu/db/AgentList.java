/*
 * Holds one shared set of game entries read from an XML file and sorts them into seven time-based
 * groups for display. parseXml turns each item element into an Agent and hands it to
 * classifyAgent, which compares the start time with the clock and with the bounds of the local day
 * to pick a group. Once the file is read, each group is sorted by its start-time string. Callers
 * fetch a group with getArrayList(int), or find one entry by ID in the group chosen by
 * curGroupIndex. formatTime separately turns a server time string into zero-padded date, hour and
 * start-time fields.
 */
package com.zalvidor.shentu.db;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.model.Agent;
import com.zalvidor.shentu.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AgentList {
    /**
     * Returned as-is by getArrayList() and emptied at the start of each parse.
     */
    private ArrayList<Agent> mArrayList = null;
    private ArrayList<Agent> mOverTimeList = null;
    /**
     * Seven lists indexed by group number, the meaning of each index given in the constructor
     * comment; only classifyAgent adds to them.
     */
    private ArrayList<ArrayList<Agent>> agentGroupList = null;
    
    private static AgentList single = null;
    
    /**
     * 3,600,000 ms; it is the upper edge of group 1 and the lower edge of group 3 in
     * classifyAgent.
     */
    private final int oneHourMillis = 3600 * 1000;
    /**
     * Picks the group that getAgentByGameID searches; it must stay within 0 to 6, because
     * ArrayList.get throws for any other index.
     */
    public int curGroupIndex = 0;
    
    /**
     * Becomes true only when a whole file has been read, and from then on parseXml no longer
     * touches the file.
     */
    private boolean isParsed = false;
    
    private AgentList() {
        mArrayList = new ArrayList<Agent>();
        mOverTimeList = new ArrayList<Agent>();
        agentGroupList = new ArrayList<ArrayList<Agent>>();
        
        //0-hot 1-new 2-old 3-new2 4-old2 5-new3 6-old3
        for (int i = 0; i < 7; ++i) {
            // Exactly seven lists are created here, so indices 0 to 6 always exist and
            // getArrayList(int) can test against the size.
            agentGroupList.add(new ArrayList<Agent>());
        }
    }
    
    private boolean checkDate(Agent agent) {
        String time = agent.getStartTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = formatter.parse(time);
            if (date == null) {
                return false;
            }
            long startTime = date.getTime();
            long curTime = System.currentTimeMillis();
            if (startTime > curTime) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    private void checkHot(Agent agent) {
        String time = agent.getStartTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = formatter.parse(time);
            if (date == null) {
                return;
            }
            long startTime = date.getTime();
            long curTime = System.currentTimeMillis();
            long hotUntil = startTime + 2 * 24 * 3600 * 1000;
            long hotFrom = startTime - 2 * 24 * 3600 * 100;
            if (hotUntil >= curTime && hotFrom <= curTime) {
                agent.setIsHot(true);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Built on the first call; every later call returns the same object, so all callers share one
     * set of lists.
     */
    public static AgentList getInstance() {
        if(single == null) {
            single = new AgentList();
        }
        return single;
    }
    
    /**
     * 插入游戏列表, 如果发现重复就保留时间大的, 并按时间倒序插入,
     * 根据ID判断重复游戏
     */
    private void insertToCommList(Agent agent) {
        int length = mArrayList.size();
        int existIndex = -1;
        for (int i = 0; i < length; ++i) {
            Agent exist = mArrayList.get(i);
            if (exist.getID().equals(agent.getID())) {
                existIndex = i;
                if(exist.getStartTime().compareTo(agent.getStartTime()) > 0) {
                    agent.setStartTime(exist.getStartTime());
                    agent.setStartDate(exist.getStartDate());
                    agent.setStartHour(exist.getStartHour());
                }
                break;
            }
        }
        
        if (existIndex >= 0) {
            mArrayList.remove(existIndex);
        }
        
        length = mArrayList.size();
        int insertIndex = length;
        
        for (int i = 0; i < mArrayList.size(); ++i) {
            if (mArrayList.get(i).getStartTime().compareTo(agent.getStartTime()) < 0) {
                insertIndex = i;
                break;
            }
        }
        
        checkHot(agent);
        mArrayList.add(insertIndex, agent);
    }
    
    /**
     * 插入游戏列表, 未开服的放入未开服列表, 其余放入普通列表,
     * 根据ID判断重复游戏
     */
    private void insertToList(Agent agent) {
        boolean isFind = false;
        int length = mArrayList.size();
        boolean checkDate = checkDate(agent);
        
        for (int i = 0; i < length; ++i) {
            Agent exist = mArrayList.get(i);
            if (exist.getID().equals(agent.getID()) && checkDate) {
                isFind = true;
                break;
            }
        }
        
        if (!isFind){
            if (checkDate) {
                insertToOverTimeList(agent);
            } else {
                insertToCommList(agent);
            }
        }
    }
    
    /**
     * 插入游戏列表, 如果发现重复就保留时间大的, 并按时间倒序插入,
     * 根据ID判断重复游戏
     */
    private void insertToOverTimeList(Agent agent) {
        int length = mOverTimeList.size();
        int existIndex = -1;
        for (int i = 0; i < length; ++i) {
            Agent exist = mOverTimeList.get(i);
            if (exist.getID().equals(agent.getID())) {
                existIndex = i;
                if(exist.getStartTime().compareTo(agent.getStartTime()) > 0) {
                    agent.setStartTime(exist.getStartTime());
                    agent.setStartDate(exist.getStartDate());
                    agent.setStartHour(exist.getStartHour());
                }
                break;
            }
        }
        
        if (existIndex >= 0) {
            mOverTimeList.remove(existIndex);
        }
        
        length = mOverTimeList.size();
        int insertIndex = length;
        for (int i = 0; i < mOverTimeList.size(); ++i) {
            if (mOverTimeList.get(i).getStartTime().compareTo(agent.getStartTime()) < 0) {
                insertIndex = i;
                break;
            }
        }
        
        mOverTimeList.add(insertIndex, agent);
    }
    
    /**
     * 打印最终列表
     */
    private void printList(String tag, ArrayList<Agent> list) {
        Tools.log("**** " + tag + "******");
        for (int i = 0; i < list.size(); ++i) {
            Tools.log("id = " + list.get(i).getID() + 
                        " name = " + list.get(i).getName() +
                        " startTime = " + list.get(i).getStartTime() + " byname = " + list.get(i).getBrief());
        }
    }
    
    /**
     * 从小到大升序
     */
    private void sortListAsce(ArrayList<Agent> list) {
        // Equal start times compare as equal, so they keep their order.
        Collections.sort(list, new Comparator<Agent>() {
            // Compares the raw strings character by character, which follows time order only when
            // all times share one zero-padded layout: "09:00" sorts before "10:00", but "9:00"
            // sorts after it.
            public int compare(Agent agent1, Agent agent2) {
                return agent1.getStartTime().compareTo(agent2.getStartTime());
            }
        });
    }
    
    /**
     * 从大到小降序
     */
    private void sortListDesc(ArrayList<Agent> list) {
        // The arguments are swapped relative to sortListAsce, so the latest start time comes
        // first.
        Collections.sort(list, new Comparator<Agent>() {
            public int compare(Agent agent1, Agent agent2) {
                return agent2.getStartTime().compareTo(agent1.getStartTime());
            }
        });
    }
    
    /**
     * 将游戏分类
     * 0-hot 1-new 2-old 3-new2 4-old2 5-new3 6-old3
     **/
    public void classifyAgent(Agent agent) {
        // Reads the start time in the device's default time zone and adds the agent to the first
        // group whose window holds it; the first five windows also mark it hot. A start time that
        // fails to parse adds the agent to no group.
        String timeStr = agent.getStartTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        
        try {
            date = formatter.parse(timeStr);
            if (date == null) {
                return;
            }
            
            long startTime = date.getTime();
            long curTime = System.currentTimeMillis();
            
            long dayTimeMillis = 86400000;                                      //一天的毫秒数
            // getRawOffset ignores daylight saving. For UTC+8 it is 28,800,000 ms. curDayDate is the
            // local date's midnight counted on the local clock, and subtracting the offset gives
            // the moment of that midnight.
            long curZoneTimeDiffMillis = TimeZone.getDefault().getRawOffset();  //时区差
            long curDayDate = (curTime + curZoneTimeDiffMillis) / dayTimeMillis * dayTimeMillis; //当天零点时刻
            long nextDayDate = curDayDate + dayTimeMillis;                      //第二天零点时刻
            
            curDayDate = curDayDate - curZoneTimeDiffMillis;                    //校正时区
            nextDayDate = nextDayDate - curZoneTimeDiffMillis;                  //校正时区
            // Taking 1 ms off makes this today's last millisecond, 23:59:59.999 local, so a start
            // at next midnight satisfies startTime > nextDayDate and lands in group 5.
            nextDayDate = nextDayDate - 1;
            
            final long thirtyMinutesMillis = 1800000;
            final long threeHourMillis = 3 * 3600 * 1000;
            
            // Windows are tested from top to bottom and only the first match counts. At 01:00, a
            // start at 23:30 the previous day is 1.5 hours old and goes to group 2, even though it
            // falls before today's midnight. All tests are strict, so a start time exactly equal
            // to now matches no branch and the agent joins no group.
            if (startTime < curTime && startTime > curTime - thirtyMinutesMillis) {
                //1、最近30分钟内已开服的,按时间倒序排
                agent.setIsHot(true);
                agentGroupList.get(0).add(agent);
            } else if (startTime > curTime && startTime < oneHourMillis + curTime) {
                //2、1小时内将要开服的,按时间正序排
                agent.setIsHot(true);
                agentGroupList.get(1).add(agent);
            } else if (startTime < curTime - thirtyMinutesMillis && startTime > curTime - threeHourMillis) {
                //3、已开服30分钟到3小时之间的,按时间倒序排
                agent.setIsHot(true);
                agentGroupList.get(2).add(agent);
            } else if (startTime > oneHourMillis + curTime && startTime < nextDayDate) {
                //4、1小时后到当天结束前开服的,按时间正序排
                agent.setIsHot(true);
                agentGroupList.get(3).add(agent);
            } else if (startTime > curDayDate && startTime < curTime - threeHourMillis) {
                //5、当天开服且已经过了3小时的,按时间倒序排
                agent.setIsHot(true);
                // Groups 0 to 4 mark the agent hot; the two branches below add it to groups 5 and
                // 6 without doing so.
                agentGroupList.get(4).add(agent);
            } else if (startTime > nextDayDate) {
                //6、第二天及之后开服的,按时间正序排
                agentGroupList.get(5).add(agent);
            } else if (startTime < curDayDate) {
                //7、当天之前开服的,按时间倒序排
                agentGroupList.get(6).add(agent);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 将服务器时间格式化
     */
    public void formatTime(String rawTime, Agent agent) {
        // The text is split on single spaces. Input without a space leaves date and time empty,
        // and the start time becomes a single space.
        String[] dateAndTime = rawTime.split(" ");
        String time = "";
        String date = "";
        
        // A 19-character string is taken to be in full yyyy-MM-dd HH:mm:ss form already, and its
        // date and time parts are copied without padding.
        if (rawTime.length() == 19) {
            if(dateAndTime.length > 1) {
                date = dateAndTime[0];
                time = dateAndTime[1];
            }
        } else {
            if(dateAndTime.length > 1) {
                date = dateAndTime[0];
                
                // A 10-character date counts as padded already. Otherwise the character at index
                // 4, just after a four-digit year, is the separator, and a one-digit month or day
                // gets a leading zero: "yyyy-3-5" becomes "yyyy-03-05".
                if (date.length() != 10) {
                    String separator = date.substring(4, 5);
                    String[] dateParts = date.split(separator);
                    
                    // With fewer than three parts, the date is kept as given.
                    if (dateParts.length > 2) {
                        String year = dateParts[0];
                        String month = dateParts[1];
                        String day = dateParts[2];
                        
                        if (month.length() == 1) {
                            month = "0" + month;
                        }
                        
                        if (day.length() == 1) {
                            day = "0" + day;
                        }
                        
                        date = year + separator + month + separator + day;
                    }
                }
                
                time = dateAndTime[1];
                // An 8-character time counts as padded already. Otherwise the separator is read at
                // index 2, which depends on a two-digit hour; "12:5:9" becomes "12:05:09".
                if (time.length() != 8) {
                    String separator = time.substring(2, 3);
                    String[] timeParts = time.split(separator);
                    
                    if (timeParts.length > 2) {
                        String hour = timeParts[0];
                        String minutes = timeParts[1];
                        String second = timeParts[2];
                        
                        if (hour.length() == 1) {
                            hour = "0" + hour;
                        }
                        
                        if (minutes.length() == 1) {
                            minutes = "0" + minutes;
                        }
                        
                        if (second.length() == 1) {
                            second = "0" + second;
                        }
                        
                        time = hour + separator + minutes + separator + second;
                    }
                }
            }
        }
        
        agent.setStartDate(date);
        agent.setStartHour(time);
        String completeTime = date + " " + time;
        // The start time, the date and the hour fields all receive the padded parts.
        agent.setStartTime(completeTime);
    }
    
    /**
     * Returns the singleton's own list, so changes a caller makes are seen by every other caller.
     */
    public ArrayList<Agent> getArrayList() {
        return mArrayList;
    }
    
    /**
     * Types 0 to 6 select a group and 7 or more give null; the list returned is the live group.
     */
    public ArrayList<Agent> getArrayList(int type) {
        if (type < agentGroupList.size()) {
            return agentGroupList.get(type);
        }
        return null;
    }
    
    /**
     * Searches only the group at curGroupIndex and returns the first match. The == test lets a
     * null id match an agent whose ID is null, and equals matches distinct strings with equal
     * text.
     */
    public Agent getAgentByGameID(String id) {
        ArrayList<Agent> list = agentGroupList.get(curGroupIndex);
        if (list != null) {
            for (int i = 0; i < list.size(); ++i) {
                if (list.get(i).getID() == id || (id != null && id.equals(list.get(i).getID()))) {
                    return list.get(i);
                }
            }
        }
        return null;
    }
    
    /**
     * Location of the agent list file below the writable directory reported by MainApplication.
     */
    public String getPath(){
        return MainApplication.getInstance().getWritablePath() + "/temp/AgentList.xml";
    }
    
    /**
     * After one successful parse, this returns true at once without opening the given file, even
     * when it differs from the first.
     */
    public boolean parseXml(File file) {
        boolean isSuccess = false;
        
        if(isParsed) {
            isSuccess = true;
            return isSuccess;
        }
        
        XmlPullParserFactory factory = null;
        XmlPullParser parser = null;
        int eventType = 0;
        
        // try-with-resources closes the stream on every path, including the early returns in the
        // catch blocks.
        try (FileInputStream fis = new FileInputStream(file)) {
            factory = XmlPullParserFactory.newInstance();
            // A null namespace in getAttributeValue below matches attributes by name alone.
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
            parser.setInput(fis, "UTF-8");
            eventType = parser.getEventType();
            // The seven groups are cleared too, so a parse after a failed one starts afresh.
            mArrayList.clear();
            for (ArrayList<Agent> group : agentGroupList) {
                group.clear();
            }
            
            // Only start tags named item do anything, at whatever depth they appear; all other
            // events are skipped.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        String name = parser.getName();
                        if (name.equals("item")) {
                            Agent agent = new Agent();
                            agent.setID(parser.getAttributeValue(null, "GroupID"));
                            agent.setName(parser.getAttributeValue(null, "GroupName"));
                            // The start time is stored as written in the file, not passed through
                            // formatTime, so classifying and sorting depend on the file's own
                            // layout.
                            agent.setStartTime(parser.getAttributeValue(null, "StartTime"));
                            agent.setGroupDir(parser.getAttributeValue(null, "GroupDir"));
                            agent.setOemUrl(parser.getAttributeValue(null, "OEMUrl"));
                            agent.setDesc(parser.getAttributeValue(null, "GameDesc"));
                            agent.setBrief(parser.getAttributeValue(null, "Byname"));
                            
                            if (parser.getAttributeValue(null, "AbleNew").equals("1")) {
                                agent.setIsNew(true);
                            }
                            
                            // Comparing from the literal leaves isTest false when the attribute is
                            // missing.
                            if ("1".equals(parser.getAttributeValue(null, "IsTest"))) {
                                agent.setIsTest(true);
                            }
                            
                            classifyAgent(agent);
                        } 
                        break;
                    }
                }
                eventType = parser.next();
            }
            // This is reached only when the loop ends normally. After an error the flag stays
            // false, so the next call tries again, and until then the groups keep whatever items
            // were added before the error.
            isParsed = true;
        } catch (IOException e) {
            Tools.printExceptionInfo(e);
            isSuccess = false;
            Tools.log("agent list io exception");
            return isSuccess;
        } catch (XmlPullParserException e) {
            isSuccess = false;
            Tools.log("agent list xml pull parser exception");
            Tools.printExceptionInfo(e);
            return isSuccess;
        } catch (Exception e) {
            // Any other exception also becomes a false result, so callers learn of a failure only
            // from the return value.
            isSuccess = false;
            Tools.printExceptionInfo(e);
            Tools.log("agent list exception");
            return isSuccess;
        }
        
        //0-hot 1-new 2-old 3-new2 4-old2 5-new3 6-old3
        sortListDesc(agentGroupList.get(0));
        // Groups of started games (0, 2, 4, 6) put the newest start first, and upcoming groups (1,
        // 3, 5) put the soonest first.
        sortListAsce(agentGroupList.get(1));
        sortListDesc(agentGroupList.get(2));
        sortListAsce(agentGroupList.get(3));
        sortListDesc(agentGroupList.get(4));
        sortListAsce(agentGroupList.get(5));
        sortListDesc(agentGroupList.get(6));
        isSuccess = true;
        return isSuccess;
    }
}
