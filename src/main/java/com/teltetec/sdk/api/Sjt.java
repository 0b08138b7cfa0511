/*
 * Sends request messages over a ClientPool and routes each reply to listeners. A single global
 * listener sees every result, and sendMessage can register a one-shot listener per subject that
 * gets the next result with that subject and is then removed. The constructor registers
 * serializers with ObjectRegist before it creates the pool, and close clears the pool's channel.
 */
package com.teltetec.sdk.api;

import com.teltetec.sdk.common.Message;
import com.teltetec.sdk.network.ClientPool;
import com.teltetec.sdk.network.serialize.ObjectRegist;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 请实现OnRecvListening监听异接收返回的数据也可以实现
 *
 */
public class Sjt extends ApiImpl{
	private boolean isLog;
	
	/*全局监听器*/
	private OnRecvListening mainOrl;
	
	/*单个发送监听器*/
	private static final Map<Integer, OnRecvListening> ORL_MAP = new ConcurrentHashMap<Integer, OnRecvListening>();
	
	private ClientPool cpool;

	
	public Sjt(final String appId){
		ObjectRegist.RegistAll();
		
		/*consumer*/
		cpool = new ClientPool( new ClientPool.ProcessHandler(){
			public void onResult(Message result) {
				try {
					if(isLog){
						System.out.println("mainOrl:"+mainOrl +"     result:" + result);
					}
					if(mainOrl!=null){
						mainOrl.onRecv(result);
					}
					
					// This runs after the global listener. The per-subject listener is removed
					// once called, so a later reply with the same subject reaches only mainOrl.
					OnRecvListening orl = Sjt.this.getRecvListening(result.getSubject());
					if(orl!=null){
						orl.onRecv(result);
						Sjt.this.removeRecvListening(result.getSubject());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
	}
	
	/**
	 * 设置监听
	 * @param orl
	 */
	public void setOnRecvListening(OnRecvListening orl){
		this.mainOrl = orl;
	}
	
	/**
	 * 注册监听器
	 * @param subject
	 * @param orl
	 * @return 
	 */
	private boolean registRecvListening(int subject, OnRecvListening orl){
		if(orl==null){
			return false;
		}else{
			ORL_MAP.put(subject, orl);
			return true;
		}
	}
	
	/**
	 * 删除监听器
	 * @param subject
	 * @return 
	 */
	private OnRecvListening removeRecvListening(int subject){
		return ORL_MAP.remove(subject);
	}
	
	/**
	 * 获取监听器
	 * @param subject
	 * @return 
	 */
	private OnRecvListening getRecvListening(int subject){
		return ORL_MAP.get(subject);
	}
	
	/**
	 * 注销
	 * @throws Exception 
	 */
	public void close() throws Exception{
		cpool.clearChannel();
	}
	
	
	/**
	 * 发送消息
	 * @param message
	 * @param orl
	 */
	public Message sendMessage(Message message, OnRecvListening orl){
		Message r = null;
		try {
			// The listener is registered before the write so that a quick reply finds it. The map
			// is static and keyed only by subject, so every Sjt shares it, and a second send of
			// the same subject before a reply replaces the first listener. A null orl is not
			// stored.
			this.registRecvListening(message.getSubject(), orl);
			r = cpool.write(message);
		} catch (Exception e) {
			e.printStackTrace();
			
			if(orl!=null){
				// On a write failure the request itself, marked FAILED, is handed to orl in place
				// of a reply, and its listener is removed.
				message.setResult(Message.Result.FAILED);
				orl.onRecv(message);
				this.removeRecvListening(message.getSubject());
			}
			r = null;
		}
		return r;
	}
	
	public void isLog(boolean isLog){
		this.isLog = isLog;
	}
	
	public static void main(String[] args) throws Exception {
		Sjt sjt = new Sjt("YOUR_APP_ID");
		sjt.isLog(true);
		Message mess = sjt.getLoad("YOUR_SESSION_ID", 5, (byte) 1, 32);
		sjt.sendMessage(mess, new OnRecvListening() {
			public void onRecv(Message result) {
				System.err.println(result);
			}
		});
	}

	/**
	 * Message类型适配器
	 * @param <T>
	 */
	public interface OnRecvListener<T>{
		/**
		 * 针对不同的消息的处理
		 * @param result
		 */
		public void onRecv(T result);
	}
	
	/**
	 * 通用处理方式
	 *
	 */
	public interface OnRecvListening{
		
		/**
		 * 通用处理
		 * @param result
		 */
		public void onRecv(Message result);
	}
	
	
}
