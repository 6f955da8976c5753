/*
 * Sends byte messages to whale topics through one shared instance that connects in the background.
 * One of the init methods records the nameserver, batch settings and logical-to-real topic pairs
 * in topicList, then starts a thread that builds the ClientFactory and publishes one producer per
 * distinct real topic. sendOneBytesMsg looks up the producer for a logical topic and hands the
 * bytes to its BaseMessageQueue, which batches them and calls back doOneBatchMsgs to send. isStart
 * refuses a second init until shutdown, and isInitOk keeps sends out until background
 * initialisation has finished.
 */
package com.jd.whaleclient.sender;

import com.jd.bdp.whale.client.ClientFactory;
import com.jd.bdp.whale.client.Configure.ClientConfigure;
import com.jd.bdp.whale.client.MessageProducer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.ini4j.Ini;
import org.ini4j.Profile;

public class WhaleProducer{
    /**
     * Created eagerly; with the private constructor, getInstance is the only way to reach it.
     */
    private static WhaleProducer service = new WhaleProducer();//单例
    private ClientFactory sessionFactory;//消息产生api的门面类
    /**
     * Keyed by logical topic; several keys point to the same OneWhaleProducer when they map to the
     * same real topic. sendOneBytesMsg and shutdown lock on this map.
     */
    private HashMap<String, OneWhaleProducer> producerHMap = new HashMap<String, OneWhaleProducer>();
    //特别注意, 当log需要记载到不同的topic中时,这个topic为逻辑topic, 要和下面的topicList中的逻辑topic保持一致
    
    //nameserver的地址, 格式 host:port, 例如127.0.0.1:10086
    private String nameserver = "127.0.0.1:10086";
    /**
     * Set only by the namespace overload of initFromStr.
     */
    private String topicNamespace;
    private String cluster;//不为null时, 发布topic时带上该集群名
    /**
     * Filled once by whichever init method runs, then read by whaleProducerInit on the init
     * thread.
     */
    private ArrayList<String[]> topicList = new ArrayList<String[]>();
    //每一个二级数组是一个topic的配置参数
    //0 逻辑topic, 这是程序员在程序里面用的topic名;
    //1 topic, 这是程序真实的topic名;
    
    /**凑齐多少条log,发送一次log*/
    private int baseMessageQueue_oneBatchWriteCnt = 20;
    /**凑齐该毫秒数,没有满足cnt值,也触发log发送*/
    private int baseMessageQueue_timePeriod = 50;
    
    /**
     * Set by the init methods while holding the instance lock and cleared by shutdown, so init can
     * run again after a shutdown.
     */
    private boolean isStart = false;//true,已经初始化了, 不能再次初始化
    /**
     * Volatile so sender threads see the init thread's write without locking.
     */
    private volatile boolean isInitOk = false;
    
    private WhaleProducer(){ }
    
    public static WhaleProducer getInstance(){
        return service;
    }
    
    /**
     * Returns as soon as the config is read and the init thread has started, before the connection
     * exists, so early sends get the "not finished" exception.
     */
    public synchronized void initFromFile(String cnfFileNameParm) throws WhaleClientException{
        if(!isStart){
            isStart = true;
        }
        else{
            throw new WhaleClientException("已经初始化了, 不用再调用该方法!!!");
        }
        
        this.initParms(cnfFileNameParm);
        this.startInitWhaleProducerThrd();
    }
    /**
     * zkConnectParm为nameserver地址, 格式 host:port
     */
    public synchronized void initFromStr(String zkConnectParm
            , String oneBatchWriteCntParm
            , String timePeriodParm
            , String[][] topicCfgParm
            , String cluster
            ) throws WhaleClientException{
        // The four-argument overload does the validation and starts initialisation; its thread waits
        // for this lock in whaleProducerInit, so the cluster is set before any topic is published.
        this.initFromStr(zkConnectParm, oneBatchWriteCntParm, timePeriodParm, topicCfgParm);
        this.cluster = cluster;
    }
    /**
     * zkConnectParm为nameserver地址, 格式 host:port
     */
    public synchronized void initFromStr(String zkConnectParm
                                            , String oneBatchWriteCntParm
                                            , String timePeriodParm
                                            , String[][] topicCfgParm
                                            ) throws WhaleClientException{
        // All arguments are checked before isStart is claimed, so a rejected call still leaves the
        // one initialisation free.
        if(zkConnectParm == null){
            throw new WhaleClientException("nameserver地址不能为null");
        } 
        if(oneBatchWriteCntParm == null){
            throw new WhaleClientException("oneBatchWriteCntParm不能为null");
        }
        if(timePeriodParm == null){
            throw new WhaleClientException("timePeriodParm不能为null");
        }
        if(topicCfgParm == null || topicCfgParm.length == 0){
            throw new WhaleClientException("topicCfgParm不能为null,或为空");
        }
        // Each row holds the logical topic at index 0 and the real topic at index 1, and both must
        // be non-empty.
        for(int i = 0;i < topicCfgParm.length; i++){
            if(topicCfgParm[i][0] == null || "".equals(topicCfgParm[i][0])){
                throw new WhaleClientException("topicCfgParm[" + i + "][0]不能为null,或为空");
            }
            if(topicCfgParm[i][1] == null || "".equals(topicCfgParm[i][1])){
                throw new WhaleClientException("topicCfgParm[" + i + "][1]不能为null,或为空");
            }
        }
        
        if(!isStart){
            isStart = true;
        }
        else{
            throw new WhaleClientException("已经初始化了, 不用再调用该方法!!!");
        }
        nameserver = zkConnectParm;
        // For example, "20" and "50" mean a batch is sent once 20 messages have queued or 50 ms
        // have passed.
        baseMessageQueue_oneBatchWriteCnt = Integer.parseInt(oneBatchWriteCntParm);
        baseMessageQueue_timePeriod = Integer.parseInt(timePeriodParm);
        
        // Only the first two entries of each row are copied into a new array, so later edits to
        // the caller's rows don't reach topicList.
        for(int i = 0;i < topicCfgParm.length; i++){
            topicList.add(new String[]{topicCfgParm[i][0], topicCfgParm[i][1]});
        }
        
        this.startInitWhaleProducerThrd();
    }
    /**
     * 五个逻辑topic: debug, info, warn, error, fatal, 都对应真实topic topicNamespaceParm + "_log"
     */
    public synchronized void initFromStr(String zkConnectParm
            , String oneBatchWriteCntParm
            , String timePeriodParm
            , String topicNamespaceParm
            ) throws WhaleClientException{
        if(zkConnectParm == null){
            throw new WhaleClientException("zk地址不能为null");
        } 
        if(oneBatchWriteCntParm == null){
            throw new WhaleClientException("oneBatchWriteCntParm不能为null");
        }
        if(timePeriodParm == null){
            throw new WhaleClientException("timePeriodParm不能为null");
        }
        if(topicNamespaceParm == null || "".equals(topicNamespaceParm)){
            throw new WhaleClientException("topicNamespaceParm不能为null,或为空");
        }
        
        this.topicNamespace = topicNamespaceParm;
        
        if(!isStart){
            isStart = true;
        }
        else{
            throw new WhaleClientException("已经初始化了, 不用再调用该方法!!!");
        }
        nameserver = zkConnectParm;
        baseMessageQueue_oneBatchWriteCnt = Integer.parseInt(oneBatchWriteCntParm);
        baseMessageQueue_timePeriod = Integer.parseInt(timePeriodParm);
        
        // With namespace "app" this gives debug→app_log, info→app_log and so on; all five share
        // one producer because createOneProducer reuses by real topic.
        String[] tmpDefaultTopics = new String[]{"debug", "info", "warn", "error", "fatal"};
        for(int i = 0;i < tmpDefaultTopics.length; i++){
            topicList.add(new String[]{tmpDefaultTopics[i], topicNamespaceParm + "_log"});
        }
        
        this.startInitWhaleProducerThrd();
    }
    
    /**
     * Destroys every queue, clears the map, shuts the factory and resets both flags, so any init
     * method can be called again.
     */
    public void shutdown() throws WhaleClientException{
        try{
            synchronized(producerHMap){
                Iterator iter = producerHMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry tmpEntry = (Map.Entry)iter.next();
                    OneWhaleProducer tmpVal = (OneWhaleProducer)tmpEntry.getValue();
                    tmpVal.shutdown();
                }
                producerHMap.clear();
            }
            if(this.sessionFactory != null){
                this.sessionFactory.shutdown();
                this.sessionFactory = null;
            }
            // isInitOk is cleared first; once isStart is also false, senders get the "client
            // closed" message.
            isInitOk = false;
            isStart = false;
        }
        catch(Exception ex){
            ex.printStackTrace();
            throw new WhaleClientException(ex.getMessage());
        }
        
    }
    
    /**
     * Expects a [broker] section with nameserver, sections named "topic=<logical>" with a realName
     * key, and a [baseMessageQueue] section with oneBatchWriteCnt and timePeriod. Any exception,
     * such as a missing section, is wrapped in WhaleClientException.
     */
    private void initParms(String pathParm) throws WhaleClientException{
        try{
            File tmpFile = new File(pathParm);
            if(!tmpFile.exists()){
                throw new WhaleClientException("File " + pathParm + " is not exists");
            }
            Ini tmpIni = new Ini(tmpFile);
            Profile.Section sec = tmpIni.get("broker");
            nameserver = sec.get("nameserver");
            
            Set<String> tmpIniSet = tmpIni.keySet();
            for (String name : tmpIniSet) {
                if(name != null && name.startsWith("topic=")){
                    Profile.Section tmpOneTopicSection = tmpIni.get(name);
                    // For a section named "topic=info" with realName=app_log, this adds the pair
                    // {info, app_log}.
                    String tmpLogicTopic = name.substring("topic=".length());
                    String tmpRealName = tmpOneTopicSection.get("realName");
                    topicList.add(new String[]{tmpLogicTopic, tmpRealName});
                }
            }
            Profile.Section tmpBaseMessageQueue = tmpIni.get("baseMessageQueue");
            String tmpOneBatchWriteCnt = tmpBaseMessageQueue.get("oneBatchWriteCnt");
            String tmpTimePeriod = tmpBaseMessageQueue.get("timePeriod");
            baseMessageQueue_oneBatchWriteCnt = Integer.parseInt(tmpOneBatchWriteCnt);
            baseMessageQueue_timePeriod = Integer.parseInt(tmpTimePeriod);
            System.out.println("baseMessageQueue_oneBatchWriteCnt " + baseMessageQueue_oneBatchWriteCnt 
                    + "#baseMessageQueue_timePeriod " + baseMessageQueue_timePeriod);
        }
        catch(Exception e){
            e.printStackTrace();
            throw new WhaleClientException(e.getMessage(), e);
        }
    }
    
    /**
     * Connecting and publishing run off the caller's thread, so the init methods don't block on
     * the network.
     */
    private void startInitWhaleProducerThrd() throws WhaleClientException{
        WhaleProducerInitWorkThrld tmpThrld = new WhaleProducerInitWorkThrld();
        tmpThrld.start();
    }
    
    /**
     * Synchronized on the instance, so the init thread waits until the init method that started it
     * has returned and all its fields are set.
     */
    private synchronized void whaleProducerInit() throws WhaleClientException{
        try{
            ClientConfigure config = new ClientConfigure();
            //managerNode即为master地址
            String[] configNameServer = nameserver.split(":");
            config.setManagerNode(configNameServer[0]);
            //managerNodePort即为master访问端口
            config.setManagerNodePort(Integer.valueOf(configNameServer[1]));
        
            sessionFactory = new ClientFactory(config); 
            String[] tmpOneTopicCnf = null;
            // Configured topics are published inline (false), so every one of them is published
            // before isInitOk becomes true.
            for(int i = 0; i < topicList.size(); i++){
                tmpOneTopicCnf = topicList.get(i);
                this.createOneProducer(tmpOneTopicCnf[0], tmpOneTopicCnf[1], false);
            }
            // Reached only if every topic was published; after any failure isInitOk stays false
            // and sends keep reporting that initialisation is unfinished.
            isInitOk = true;
        }
        catch(Exception e){
            e.printStackTrace();
            throw new WhaleClientException(e.getMessage(), e);
        }
    }
    
    /**
     * Reuses an existing producer with the same real topic by adding another map key for it,
     * without publishing again. Otherwise it creates a producer and its queue, registers it, and
     * publishes either inline or on a CreateOneProducerThrld, depending on isInThrldParm.
     */
    private OneWhaleProducer createOneProducer(String logicTopicParm
            , String topicNameParm, boolean isInThrldParm) throws Exception{
        Iterator iter = producerHMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            OneWhaleProducer tmpOneWhaleProducer = (OneWhaleProducer)entry.getValue();
            if(tmpOneWhaleProducer.getTopic().equals(topicNameParm)){
                // For example, if info and warn both map to app_log, info creates the producer and
                // warn only adds a key for it.
                producerHMap.put(logicTopicParm, tmpOneWhaleProducer);
                return tmpOneWhaleProducer;
            }
        }
            //每个真实topic对应一个producer实例, 已有同名topic的producer时复用
            MessageProducer tmpProducer = sessionFactory.createMessageProducer(1);
            OneWhaleProducer tmpOneWhaleProducer = new OneWhaleProducer(topicNameParm, tmpProducer);
            // The OneWhaleProducer is passed as the queue's processor, so flushed batches come
            // back to its doOneBatchMsgs.
            BaseMessageQueue tmpBaseMessageQueue = new BaseMessageQueue(
                    baseMessageQueue_oneBatchWriteCnt,baseMessageQueue_timePeriod,
                    tmpOneWhaleProducer);
            tmpOneWhaleProducer.setTheBaseMessageQueue(tmpBaseMessageQueue);
            producerHMap.put(logicTopicParm, tmpOneWhaleProducer);
            // The thread path is used by sendOneBytesMsg, which calls this while holding the
            // producerHMap lock. The producer is already in the map but stays not ready until
            // publish returns.
            if(isInThrldParm){
                CreateOneProducerThrld tmpThrld = 
                        new CreateOneProducerThrld(tmpProducer, tmpOneWhaleProducer, topicNameParm);
                tmpThrld.start();
            }
            else{
                if(this.cluster == null){
                    tmpProducer.publish(topicNameParm);
                }
                else{
                    tmpProducer.publish(topicNameParm, this.cluster);
                }
                tmpOneWhaleProducer.setInitOk(true);
            }
            return tmpOneWhaleProducer;
    }
    
    /**
     * Reads the outer cluster field when it runs. If publishing fails, the map entry stays with
     * initOk false, and sends to that topic keep being refused.
     */
    class CreateOneProducerThrld extends Thread{
        private MessageProducer theProducer;
        private OneWhaleProducer theOneWhaleProducer;
        private String topicName;
        
        protected CreateOneProducerThrld(MessageProducer theProducerParm, 
                OneWhaleProducer theOneWhaleProducerParm, String topicNameParm){
            theProducer = theProducerParm;
            theOneWhaleProducer = theOneWhaleProducerParm;
            topicName = topicNameParm;
        }
        
        public void run(){
            try{
                if(cluster == null){
                    theProducer.publish(topicName);
                }
                else{
                    theProducer.publish(topicName, cluster);
                }
                theOneWhaleProducer.setInitOk(true);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 把bytesParm放到该逻辑topic对应的BaseMessageQueue中缓存, 由队列攒批后发送;
     * 逻辑topic还没有producer时, 以同名真实topic新建一个, 在线程中完成发布
     */
    public void sendOneBytesMsg(String logicTopicParm, byte[] bytesParm) throws WhaleClientException{
        // isStart tells the two cases apart: false means shut down or never started, true means
        // the init thread hasn't finished yet.
        if(!isInitOk){
            if(!isStart){
                throw new WhaleClientException("客户端已关闭");
            }
            else{
                throw new WhaleClientException("和whale服务器的通讯初始化还没完成,请稍后再试!!!");
            }
        }
        OneWhaleProducer tmpOneWhaleProducer = null;
        synchronized(producerHMap){
            tmpOneWhaleProducer = producerHMap.get(logicTopicParm);
            // An unknown logical topic is used as its own real topic name and published on a
            // separate thread.
            if(tmpOneWhaleProducer == null){//是新增的topic
                try{
                    tmpOneWhaleProducer = this.createOneProducer(logicTopicParm, logicTopicParm, true);
                }
                catch(Exception e){
                    e.printStackTrace();
                    throw new WhaleClientException("创建队列发送异常,队列名:" + logicTopicParm);
                }
            }
        }
        // Right after a new topic is created, publishing may still be running; then the message is
        // refused and the caller must send it again.
        if(tmpOneWhaleProducer != null){
            if(!tmpOneWhaleProducer.isInitOk()){
                throw new WhaleClientException("topic:[" + logicTopicParm + "] 初始化还没完成,请稍后再试!!!" + tmpOneWhaleProducer);
            }
            tmpOneWhaleProducer.getTheBaseMessageQueue()
                    .addOneBatchBytes(bytesParm);
        }
    }
    
    /**
     * Ties one real topic to its MessageProducer and batching queue, and acts as the queue's
     * processor when a batch is flushed.
     */
    class OneWhaleProducer implements MessageProcessor{
        private MessageProducer theMessageProducer;
        private BaseMessageQueue theBaseMessageQueue;
        private String topic;
        private volatile boolean isInitOk = false;
        
        protected OneWhaleProducer(String topicParm, MessageProducer theMessageProducerParm){
            topic = topicParm;
            theMessageProducer = theMessageProducerParm;
        }
        
        /**
         * The whole array is passed to sendMessage. Exceptions are printed and swallowed, so a
         * failed batch is not retried here.
         */
        public void doOneBatchMsgs(byte[] oneBatchMsgsBytesParm
                        , int offsetParm, int lengthParm){
            try{
                theMessageProducer.sendMessage(oneBatchMsgsBytesParm);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        public MessageProducer getTheMessageProducer() {
            return theMessageProducer;
        }
        public BaseMessageQueue getTheBaseMessageQueue() {
            return theBaseMessageQueue;
        }
        public void setTheBaseMessageQueue(BaseMessageQueue theBaseMessageQueue) {
            this.theBaseMessageQueue = theBaseMessageQueue;
        }
        /**
         * Destroys this producer's queue; any failure is wrapped so shutdown can pass it on.
         */
        public void shutdown() throws WhaleClientException{
            try{
                this.theBaseMessageQueue.destroy();
            }
            catch(Exception e){
                e.printStackTrace();
                throw new WhaleClientException(e.getMessage(), e);
            }
        }
        public boolean isInitOk() {
            return isInitOk;
        }
        /**
         * Written by the thread that publishes the topic and read by sender threads, hence the
         * volatile field.
         */
        public void setInitOk(boolean isInitOk) {
            this.isInitOk = isInitOk;
        }
        public String getTopic() {
            return topic;
        }
        public void setTopic(String topic) {
            this.topic = topic;
        }
    }
    
    /**
     * Any exception from whaleProducerInit is only printed; callers learn of the failure only
     * because isInitOk stays false.
     */
    class WhaleProducerInitWorkThrld extends Thread{
        public void run(){
            try{
                whaleProducerInit();
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }
}
