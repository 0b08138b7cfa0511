package com.teltetec.sdk.api;

import com.teltetec.sdk.common.Message;

/**
 * 新开一个线程监听，并处理信息
 *
 */
public class SjtThread extends ApiImpl{
	private Sjt.OnRecvListening mainOrl;
	
	private volatile Sjt sjt;
	private boolean isLog = false;
	
	/**
	 * 初始化
	 * @param appId
	 */
	public SjtThread(String appId){
		// The connection is set up on a background thread, so the constructor returns before sjt
		// exists.
		new SocketThread().start();
	}
	
	/**
	 * 初始化异步接收接口
	 * @param ml
	 */
	public synchronized void setOnRecvListening(Sjt.OnRecvListening ml){
		mainOrl = ml;
		if(sjt!=null){
			sjt.setOnRecvListening(ml);
		}
	}
	
	/**
	 * 是否显示日志信息，默认false
	 * @param is
	 */
	public synchronized void isLog(boolean is){
		isLog = is;
		if(sjt!=null){
			sjt.isLog(is);
		}
	}
	
	/**
	 * 注销
	 * @throws Exception 
	 */
	public void close() throws Exception{
		// Requires init to have run; before that sjt is null.
		sjt.close();
	}
	
	/**
	 * Copies mainOrl and isLog at this moment; setOnRecvListening and isLog, on the same lock, also
	 * reach an sjt that already exists. Only the first caller creates it.
	 */
	private synchronized void init(){
		if(sjt==null){
			sjt = new Sjt("1");
			sjt.setOnRecvListening(mainOrl);
			sjt.isLog(isLog);
		}
	}

	/**
	 * 建立消息发送通道
	 * @param mess
	 * @param orl
	 */
	public void sendMessage(Message mess, Sjt.OnRecvListening orl){
		// Each send runs on its own new thread and returns nothing; results arrive only through
		// the listeners.
		new SendThread(mess, orl).start();
	}
	
	
	public static void main(String[] args) throws Exception {
		SjtThread sjt = new SjtThread("1");
		Message mess = sjt.getLogin("demo_user", "YOUR_PASSWORD", (byte) 2);
		sjt.sendMessage(mess, new Sjt.OnRecvListening() {
			public void onRecv(Message result) {
				System.err.println(result);
			}
		});
	}
	
	/**
	 * 发送信息
	 *
	 */
	class SendThread extends Thread{
		private Message message;
		private Sjt.OnRecvListening orl;
		
		public SendThread(Message mess, Sjt.OnRecvListening orl){
			message = mess;
			this.orl = orl;
		}
		
		public void run(){
			try {
				if(sjt==null){
					SjtThread.this.init();
				}
				sjt.sendMessage(message,orl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 初始化连接的线程
	 *
	 */
	class SocketThread extends Thread{
		public void run(){
			try {
				if(sjt==null){
					SjtThread.this.init();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
