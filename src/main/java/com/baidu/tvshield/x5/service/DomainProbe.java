/*
 * Runs a background probe of remotely configured DNS policies. startCheck fetches the policy list
 * through DnsConfigLoader. filterDomains syncs that list into DnsCache's templates and chooses
 * which policies to probe. probeDomains then resolves each chosen policy's hosts through
 * DnsResolver, pausing a random time between hosts. The lock on DomainProbe.class serializes probe
 * threads, and the running flag makes startCheck return without starting a thread.
 */
package com.baidu.tvshield.x5.service;

import android.content.Context;

import com.baidu.tvshield.x5.cache.DnsCache;
import com.baidu.tvshield.x5.dns.DnsPolicy;
import com.baidu.tvshield.x5.dns2.DnsConfigLoader;
import com.baidu.tvshield.x5.device.DnsHelper;
import com.baidu.tvshield.x5.device.DnsResolver;
import com.baidu.tvshield.x5.device.NetUtils;
import com.baidu.tvshield.x5.device.ShieldHelper;

import java.util.ArrayList;
import java.util.List;

public class DomainProbe {

	/**
	 * Written only inside the locked probe thread but read without the lock in startCheck, so two
	 * calls arriving together can both start threads; the lock then runs them one after the other.
	 */
	public static boolean running = false;

	/**
	 * 开始进行domain检测工作
	 *
	 * @param context
	 */
	public static void startCheck(Context context) {
		try {
			if (running) {
				return;
			}
			new Thread() {
				public void run() {
					synchronized (DomainProbe.class) {
						try {
							running = true;
							DnsConfigLoader loader = new DnsConfigLoader(context, null);
							// 远程获取当前支持的域名列表
							List<DnsPolicy> remoteDomains = loader.fetchConfigList();
							// 筛选进步探测的domain
							remoteDomains = filterDomains(context, remoteDomains);
							// 探测domain
							probeDomains(context, remoteDomains);
							running = false;
						} catch (Exception e) {
							ShieldHelper.reportError(e);
						}
					}
				};
			}.start();
		} catch (Throwable t) {
			NetUtils.logError(t);
		}
	}

	/**
	 * 探测domain
	 *
	 * @param context
	 * @param domains
	 */
	public static void probeDomains(Context context, List<DnsPolicy> domains) {
		try {
			// A null or empty list skips resolving but still reaches updateDomainList below.
			if (domains != null && domains.size() > 0) {
				DnsResolver dnsResolver = DnsResolver.getInstance(context);
				for (DnsPolicy domain : domains) {
					String[] hosts = domain.hosts;
					if (hosts == null || hosts.length <= 0) {
						continue;
					}
					for (String host : hosts) {
						try {
							dnsResolver.resolve(host, domain.policyId, domain.dnsServers);
							try {
								// 当前线程Sleep一段时间, 避免这里进行大量的请求 - 15s到30s。
								int time = (int) (15 * 1000 + (15 * 1000) * Math.random());
								Thread.sleep(time);
							} catch (Throwable t) {
								NetUtils.logError(t);
							}
						} catch (Throwable t) {
							NetUtils.logError(t);
						}
					}
				}
			}
			DnsHelper.updateDomainList(context);
		} catch (Throwable t) {
			ShieldHelper.reportError(t);
		}
	}

	/**
	 * 请按照策略id筛选domain列表
	 *
	 * @param domains
	 */
	private static List<DnsPolicy> filterDomains(Context context, List<DnsPolicy> domains) {
		try {
			// 清空dns缓存
			DnsHelper.flushDnsCache(context);
			DnsCache cache = DnsCache.getInstance(context);
			// The templates are read after the flush. They are returned unchanged when the remote
			// list is null or empty.
			List<DnsPolicy> policies = cache.queryTemplates();
			if (domains != null && domains.size() > 0) {
				List<DnsPolicy> filteredDomains = new ArrayList<DnsPolicy>();
				for (DnsPolicy remotePolicy : domains) {
					int policyId = remotePolicy.policyId;
					// Policies with a non-positive id are neither stored nor probed.
					if (policyId <= 0) {
						continue;
					}
					// 此策略有效期为0不更新
					if (remotePolicy.timeoutMillis == 0) {
						// A policy with zero timeout is never written to the cache. It is returned
						// for probing only when hasRecentResolve accepts it.
						if (DnsHelper.hasRecentResolve(remotePolicy)) {
							// 去更新
							filteredDomains.add(remotePolicy);
						}
						continue;
					}
					boolean hasLocal = false;
					// A local template with id -1 never matches. A match by id is updated in
					// place, and an unmatched policy is inserted. Either way it is stored but not
					// added to the returned list.
					for (DnsPolicy localPolicy : policies) {
						int id = localPolicy.policyId;
						if (id == -1) {// 本地配置在远程不同步删除
							continue;
						} else if (id == policyId) {
							// 直接更新数据 刷新有效期
							cache.updateTemplate(remotePolicy);
							hasLocal = true;
							break;
						}
					}
					if (!hasLocal) {// 本地没有就入库
						cache.insertTemplate(remotePolicy);
					}
				}
				return filteredDomains;
			}
			return policies;
		} catch (Throwable t) {
			ShieldHelper.reportError(t);
		}
		// Any Throwable yields null, which probeDomains treats like an empty list.
		return null;
	}
}
