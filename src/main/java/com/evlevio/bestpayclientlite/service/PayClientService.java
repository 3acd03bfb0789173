/*
 * A single consumer thread takes tasks from a static queue shared by all instances. addTask can be
 * called before startService, and those tasks wait in the queue.
 */
package com.evlevio.bestpayclientlite.service;

import java.util.concurrent.LinkedBlockingQueue;

import com.evlevio.bestpayclientlite.util.ApplicationVar;

/** Worker thread that runs the queued tasks one after another. */
public class PayClientService {

	private static final LinkedBlockingQueue<Task> queue = new LinkedBlockingQueue<Task>();
	private Thread worker;

	public PayClientService(ApplicationVar av) {
	}

	public static void addTask(Task task) {
		queue.offer(task);
	}

	public void startService() {
		worker = new Thread() {
			public void run() {
				try {
					while (true) {
						// take blocks while the queue is empty; a RuntimeException from a task is
						// not caught here and ends the worker.
						queue.take().run();
					}
				} catch (InterruptedException e) {
				}
			}
		};
		worker.start();
	}

	public void stopService() {
		// The interrupt wakes take with InterruptedException, which exits the loop.
		worker.interrupt();
	}
}
