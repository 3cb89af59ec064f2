// Stand-in QuickJS provider script (js_sandbox source): it reads the stand-in site through the
// host bindings (seemaHttpGet, seemaHttpPost, seemaHtml) and answers with the provider models.
const SITE = 'https://sources.stand-in.test:54330/site';

function items(html) {
  const out = [];
  for (const a of seemaHtml.select(html, 'li.title > a')) {
    out.push({
      externalUrl: a.attrs.href,
      externalId: a.attrs['data-id'],
      mediaType: a.attrs['data-type'],
      title: a.text,
      titleAr: a.text,
      releaseYear: Number(a.attrs['data-year']),
      posterUrl: a.attrs['data-poster'],
      rank: out.length + 1,
    });
  }
  return out;
}

globalThis.SeemaProvider = {
  async getHome(page, category) {
    const list = page > 1 ? [] : items(await seemaHttpGet(SITE + '/index.html'));
    const rows = list.length ? [{ titleAr: 'من الموقع', titleEn: 'From the site', slug: 'site_latest', items: list }] : [];
    return { rows: rows, hasNextPage: false };
  },
  async search(query, page) {
    return { items: items(await seemaHttpPost(SITE + '/search', { q: query })), hasNextPage: false };
  },
  async getDetails(url) {
    const html = await seemaHttpGet(url);
    const h1 = seemaHtml.selectFirst(html, 'h1');
    if (!h1) return null;
    const type = h1.attrs['data-type'];
    return {
      externalUrl: url,
      externalId: h1.attrs['data-id'],
      mediaType: type,
      titleAr: h1.text,
      overviewAr: seemaHtml.selectFirst(html, 'p.overview').text,
      playableEpisodeRef: { canonicalId: '', mediaType: type, externalUrl: url },
    };
  },
  async getStreams(ref) {
    const html = await seemaHttpGet(ref.externalUrl);
    const subtitles = seemaHtml.select(html, 'video track').map(function (t) {
      return { url: t.attrs.src, language: t.attrs.srclang, label: t.attrs.label };
    });
    const links = seemaHtml.select(html, 'video source').map(function (s) {
      const label = s.attrs['data-quality'];
      const quality = { '2160p': 'UHD_4K', '1080p': 'FHD_1080P', '720p': 'HD_720P', '480p': 'SD_480P' }[label] || 'UNKNOWN';
      return { url: s.attrs.src, serverName: s.attrs['data-server'], quality: quality, qualityLabel: label, streamType: 'HLS', subtitles: subtitles };
    });
    return { links: links, subtitles: subtitles };
  },
};
