// Stand-in for Folia's ScheduledTask: a task handed to one of the schedulers.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
}
