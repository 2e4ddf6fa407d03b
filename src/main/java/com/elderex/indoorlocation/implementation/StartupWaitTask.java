/*
 * Restarts the manager once it has stopped. While started is true, it re-posts itself on the
 * worker's handler every 1000 ms. After that, it re-applies the current map through changeMap(),
 * calls start() with the stored callback and quits the worker.
 */
package com.elderex.indoorlocation.implementation;

import com.elderex.indoorlocation.obfuscated.HandlerWorker;

final class StartupWaitTask implements Runnable {

	private ElderexIndoorLocationManager manager;
	private HandlerWorker worker;

	StartupWaitTask(ElderexIndoorLocationManager manager, HandlerWorker worker) {
		this.manager = manager;
		this.worker = worker;
	}

	@Override
	public void run() {
		// Wait until the manager has stopped before starting it again
		if(manager.started) {
			worker.task = this;
			worker.handler.postDelayed(worker.task, 1000);
		} else {
			if(manager.positionProvider != null && manager.positionProvider.map != null) {
				manager.positionProvider.changeMap(manager.positionProvider.map.getUuid());
			}
			manager.start(manager.startCallback);
			worker.quitSafely();
		}
	}
}
