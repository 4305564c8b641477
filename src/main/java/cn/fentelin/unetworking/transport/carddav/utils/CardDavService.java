/*
 * Talks to one CardDAV address book, reading host, credentials and the address book URL from the
 * shared account info. getAddressBook walks from the server root to the user principal, then to
 * the address book home, which it keeps in this object, and stores the first address book found
 * into the account info; createAddressBook needs that home. Listing cards goes through
 * multiStatus, which sends PROPFIND or REPORT and returns the DAV response elements of a 207
 * reply, while addContact turns a local contact into vCard 3.0 text with toVCard and PUTs it.
 */
package cn.fentelin.unetworking.transport.carddav.utils;

import android.content.ContentValues;
import android.provider.ContactsContract;
import android.text.TextUtils;

import cn.fentelin.unetworking.transport.carddav.model.AddressInfo;
import cn.fentelin.unetworking.transport.carddav.model.CardDavAccountInfo;
import cn.fentelin.unetworking.transport.carddav.model.ContactTaskInfo;
import cn.fentelin.unetworking.transport.carddav.model.EmailInfo;
import cn.fentelin.unetworking.transport.carddav.model.LocalContactInfo;
import cn.fentelin.unetworking.transport.carddav.model.PhoneInfo;
import cn.fentelin.unetworking.transport.carddav.model.VCardInfo;
import cn.fentelin.unetworking.transport.carddav.model.WebsiteInfo;
import cn.fentelin.unetworking.transport.model.file.AbsFile;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sourceforge.cardme.engine.VCardEngine;
import net.sourceforge.cardme.io.VCardWriter;
import net.sourceforge.cardme.vcard.VCard;
import net.sourceforge.cardme.vcard.VCardImpl;
import net.sourceforge.cardme.vcard.arch.VCardVersion;
import net.sourceforge.cardme.vcard.types.AdrType;
import net.sourceforge.cardme.vcard.types.EmailType;
import net.sourceforge.cardme.vcard.types.FNType;
import net.sourceforge.cardme.vcard.types.NType;
import net.sourceforge.cardme.vcard.types.NicknameType;
import net.sourceforge.cardme.vcard.types.NoteType;
import net.sourceforge.cardme.vcard.types.OrgType;
import net.sourceforge.cardme.vcard.types.TelType;
import net.sourceforge.cardme.vcard.types.TitleType;
import net.sourceforge.cardme.vcard.types.UidType;
import net.sourceforge.cardme.vcard.types.UrlType;
import net.sourceforge.cardme.vcard.types.VersionType;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * CardDAV服务器上的一个通讯录（HTTP Basic认证）：PROPFIND查找通讯录与列出名片，REPORT取全部名片，
 * GET/PUT/DELETE单张名片，MKCOL新建通讯录。名片以服务器返回的href为键。
 */
public class CardDavService implements ContactBackupService {
    /**
     * Namespace URIs, not prefixes: elements are looked up with getElementsByTagNameNS, so replies
     * using any prefix for these namespaces still match.
     */
    private static final String DAV = "DAV:";
    private static final String CARDDAV = "urn:ietf:params:xml:ns:carddav";
    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    /**
     * Template with one %s slot for the requested properties; it declares D for DAV and C for
     * CardDAV so the inserted <D:...> and <C:...> tags resolve.
     */
    private static final String PROPFIND = XML_HEAD + "<D:propfind xmlns:D=\"DAV:\" xmlns:C=\"" + CARDDAV + "\"><D:prop>%s</D:prop></D:propfind>";
    private static final MediaType XML = MediaType.parse("application/xml; charset=utf-8");
    private static final MediaType VCARD = MediaType.parse("text/vcard; charset=utf-8");
    /**
     * Used both as the path segment and as the display name of the collection made by
     * createAddressBook.
     */
    private static final String NEW_ADDRESS_BOOK = "contacts";

    /**
     * Shared with the caller, which sees the address book name and URL this service writes into
     * it.
     */
    private final CardDavAccountInfo info;
    /**
     * Each request carries its own Authorization header instead of relying on an authenticator on
     * this client.
     */
    private final OkHttpClient client = new OkHttpClient();
    private final VCardEngine vCardEngine = new VCardEngine();
    //通讯录所在的集合（addressbook-home-set），getAddressBook登录成功后才有
    private String home;

    public CardDavService(CardDavAccountInfo info) {
        this.info = info;
    }

    /**
     * Builds one synchronous request with Basic credentials and an optional Depth header; GET and
     * DELETE pass a null body, and every caller closes the returned Response with
     * try-with-resources.
     */
    private Response send(String url, String method, String depth, RequestBody body) throws IOException {
        Request.Builder builder = new Request.Builder().url(url).method(method, body)
                .header("Authorization", Credentials.basic(info.getAccount(), info.getPwd()));
        if (depth != null) {
            builder.header("Depth", depth);
        }
        // execute() blocks, so these methods cannot run on the Android main thread.
        return client.newCall(builder.build()).execute();
    }

    /**
     * 发送PROPFIND/REPORT，返回207 multistatus中的各个response元素，其它状态码抛出异常
     */
    private List<Element> multiStatus(String url, String method, String depth, String body) throws Exception {
        try (Response response = send(url, method, depth, RequestBody.create(XML, body))) {
            // Only 207 counts as success; e.g. a 401 for wrong credentials or a 404 for a missing
            // collection becomes an IOException naming method, URL and code.
            if (response.code() != 207) {
                throw new IOException(method + " " + url + ": " + response.code());
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness the parser records no namespaces and
            // getElementsByTagNameNS would find no response element.
            factory.setNamespaceAware(true);
            // Takes every DAV response element at any depth, in document order.
            NodeList nodes = factory.newDocumentBuilder().parse(response.body().byteStream())
                    .getElementsByTagNameNS(DAV, "response");
            List<Element> list = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                list.add((Element) nodes.item(i));
            }
            return list;
        }
    }

    //element下第一个ns:name元素的文字，没有时为null
    private static String text(Element element, String ns, String name) {
        NodeList nodes = element.getElementsByTagNameNS(ns, name);
        // getTextContent joins all nested text and trim strips the whitespace of pretty-printed
        // XML, so an ETag element with surrounding newlines yields just the quoted tag.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    //属性ns:name中的href（如current-user-principal），没有时为null
    private static String hrefOf(Element response, String ns, String name) {
        NodeList nodes = response.getElementsByTagNameNS(ns, name);
        // Looks for href only inside the first matching property, so the response's own href is
        // not picked up instead.
        return nodes.getLength() == 0 ? null : text((Element) nodes.item(0), DAV, "href");
    }

    private String resolve(String href) {
        return HttpUrl.get(info.getHost() + "/").resolve(href).toString();
    }

    /**
     * 登录并查找通讯录：用户主体 -> addressbook-home-set -> 其中第一个通讯录，填入info的通讯录名与地址
     */
    public void getAddressBook() {
        try {
            // get(0) assumes at least one response element; an empty multistatus throws
            // IndexOutOfBoundsException, which the catch below handles like any other failure.
            String principal = hrefOf(multiStatus(resolve("/"), "PROPFIND", "0",
                    String.format(PROPFIND, "<D:current-user-principal/>")).get(0), DAV, "current-user-principal");
            // Servers that report no principal fall back to a path from the account name, e.g.
            // account alice gives /alice/.
            if (principal == null) {
                principal = "/" + info.getAccount() + "/";
            }
            home = hrefOf(multiStatus(resolve(principal), "PROPFIND", "0",
                    String.format(PROPFIND, "<C:addressbook-home-set/>")).get(0), CARDDAV, "addressbook-home-set");
            // Without a home set, the principal collection itself is searched for address books.
            if (home == null) {
                home = principal;
            }
            // Depth 1 lists the home and its direct children; the first response whose resource
            // type holds a CardDAV addressbook element wins.
            for (Element response : multiStatus(resolve(home), "PROPFIND", "1",
                    String.format(PROPFIND, "<D:resourcetype/><D:displayname/>"))) {
                if (response.getElementsByTagNameNS(CARDDAV, "addressbook").getLength() > 0) {
                    String href = text(response, DAV, "href");
                    String displayName = text(response, DAV, "displayname");
                    // Falls back to the href when the display name is missing or empty.
                    info.setAddressBook(TextUtils.isEmpty(displayName) ? href : displayName);
                    info.setAddressBookUrl(resolve(href));
                    return;
                }
            }
        } catch (Exception e) {
            // Errors are only printed, and when no address book is found the method simply
            // returns; either way the address book fields keep their previous values while home
            // keeps whatever the completed steps set.
            e.printStackTrace();
        }
    }

    /**
     * 在用户的通讯录集合下用MKCOL新建一个通讯录；getAddressBook未登录成功时什么也不做
     */
    public void createAddressBook() {
        if (home == null) {
            return;
        }
        String url = HttpUrl.get(resolve(home)).resolve(NEW_ADDRESS_BOOK + "/").toString();
        // Extended MKCOL body that sets the collection and addressbook resource types and the
        // display name in one request.
        String body = XML_HEAD + "<D:mkcol xmlns:D=\"DAV:\" xmlns:C=\"" + CARDDAV + "\"><D:set><D:prop><D:resourcetype><D:collection/><C:addressbook/></D:resourcetype>"
                + "<D:displayname>" + NEW_ADDRESS_BOOK + "</D:displayname></D:prop></D:set></D:mkcol>";
        try (Response response = send(url, "MKCOL", null, RequestBody.create(XML, body))) {
            // Any 2xx status counts; on any other status the account info stays unchanged.
            if (response.isSuccessful()) {
                info.setAddressBook(NEW_ADDRESS_BOOK);
                info.setAddressBookUrl(url);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 通讯录中的名片：href -> VCardInfo（带ETag）；出错时为null
     */
    @Override
    public Map<String, VCardInfo> getVCardInfo() {
        try {
            Map<String, VCardInfo> map = new HashMap<>();
            // Depth 1 returns the address book itself plus each child resource.
            for (Element response : multiStatus(info.getAddressBookUrl(), "PROPFIND", "1",
                    String.format(PROPFIND, "<D:resourcetype/><D:getetag/>"))) {
                // A response whose resource type holds a DAV collection element, such as the
                // address book itself, is not a card.
                if (response.getElementsByTagNameNS(DAV, "collection").getLength() > 0) {
                    continue;
                }
                VCardInfo cardInfo = new VCardInfo();
                cardInfo.setHref(text(response, DAV, "href"));
                cardInfo.seteTag(text(response, DAV, "getetag"));
                // A later response with the same href overwrites the earlier entry.
                map.put(cardInfo.getHref(), cardInfo);
            }
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public List<VCardInfo> getVCardInfos() {
        Map<String, VCardInfo> map = getVCardInfo();
        // Keeps the null of a failed listing instead of turning it into an empty list, so callers
        // can tell failure from an empty address book.
        return map == null ? null : new ArrayList<>(map.values());
    }

    @Override
    public VCard getVCard(VCardInfo cardInfo) {
        try (Response response = send(resolve(cardInfo.getHref()), "GET", null, null)) {
            // A non-2xx reply gives null just as an exception does, so callers cannot tell a
            // missing card from a network error.
            return response.isSuccessful() ? vCardEngine.parse(response.body().string()) : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 通讯录中全部名片（一次REPORT取回）：UID -> VCard；出错时为空
     */
    @Override
    public Map<String, VCard> getVCardsLast() {
        Map<String, VCard> map = new HashMap<>();
        // addressbook-query with no filter element, asking for every card's ETag and full vCard
        // text in one reply.
        String query = XML_HEAD + "<C:addressbook-query xmlns:D=\"DAV:\" xmlns:C=\"" + CARDDAV + "\"><D:prop><D:getetag/><C:address-data/></D:prop></C:addressbook-query>";
        try {
            for (Element response : multiStatus(info.getAddressBookUrl(), "REPORT", "1", query)) {
                String data = text(response, CARDDAV, "address-data");
                if (!TextUtils.isEmpty(data)) {
                    VCard vCard = vCardEngine.parse(data);
                    // Keyed by the card's UID, falling back to the href when it has none; two
                    // cards with the same UID keep only the later one.
                    map.put(vCard.getUid() == null ? text(response, DAV, "href") : vCard.getUid().getUid(), vCard);
                }
            }
        } catch (Exception e) {
            // A failure part-way keeps the cards parsed so far, so the result may be partial
            // rather than empty.
            e.printStackTrace();
        }
        return map;
    }

    @Override
    public Map<String, VCard> getVCards() {
        // Both methods therefore return the current server contents from one REPORT.
        return getVCardsLast();
    }

    //CardDAV没有备份文件记录
    @Override
    public AbsFile[] listBackupFiles() {
        return new AbsFile[0];
    }

    @Override
    public Map<String, Map<String, VCard>> getCardMap() {
        // A new empty map on every call, in line with the empty backup file list above.
        return new HashMap<>();
    }

    /**
     * PUT本地联系人：已有href时覆盖它，否则新建一个；成功后把href、ETag记入联系人并标记待写回（refresh），
     * 返回要写回raw_contacts的SYNC4/SYNC2，失败时为null
     */
    @Override
    public ContentValues addContact(LocalContactInfo localContactInfo) {
        // A contact without a server reference gets a new random UUID plus .vcf as its file name;
        // one with a reference reuses it.
        String name = TextUtils.isEmpty(localContactInfo.getSourceid()) ? UUID.randomUUID() + ".vcf" : localContactInfo.getSourceid();
        // An absolute sourceid path replaces the address book path entirely, while a bare name
        // replaces the URL's last segment, so it lands inside the book only when that URL ends in
        // a slash.
        HttpUrl url = HttpUrl.get(info.getAddressBookUrl()).resolve(name);
        //UID取名片文件名（去掉.vcf），更新同一href时UID不变
        String uid = url.pathSegments().get(url.pathSize() - 1).replaceFirst("\\.vcf$", "");
        // No If-Match or If-None-Match header is sent, so the PUT replaces whatever the server
        // holds at that href.
        try (Response response = send(url.toString(), "PUT", null, RequestBody.create(VCARD, toVCard(localContactInfo, uid)))) {
            if (!response.isSuccessful()) {
                return null;
            }
            // Stores the path rather than the full URL; it resolves back to the same card on the
            // next call.
            localContactInfo.setSourceid(url.encodedPath());
            // Null when the server sends no ETag on PUT, which then makes equals report the card
            // as changed.
            localContactInfo.setSync2(response.header("ETag"));
            localContactInfo.setRefresh(true);
            ContentValues values = new ContentValues();
            values.put(ContactsContract.RawContacts.SYNC4, localContactInfo.getSourceid());
            values.put(ContactsContract.RawContacts.SYNC2, localContactInfo.getSync2());
            return values;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds vCard 3.0 text: the display name fills both FN and N, the UID is the given one, and
     * each phone, email, address and URL row becomes its own property, with null lists or single
     * rows skipped.
     */
    private String toVCard(LocalContactInfo local, String uid) throws Exception {
        VCard vCard = new VCardImpl();
        VersionType versionType = new VersionType();
        versionType.setVersion(VCardVersion.V3_0);
        vCard.setVersion(versionType);
        vCard.setFN(new FNType(local.getDisplay_name()));
        vCard.setN(new NType(local.getDisplay_name()));
        UidType uidType = new UidType();
        uidType.setUid(uid);
        vCard.setUid(uidType);
        if (local.getPhoneInfos() != null) {
            for (PhoneInfo phoneInfo : local.getPhoneInfos()) {
                TelType telType = new TelType();
                telType.setTelephone(phoneInfo.getData1());
                // Type numbers go through PhoneInfo's mapping, so e.g. a work fax is sent as FAX.
                telType.addParam(PhoneInfo.getPhoneType(phoneInfo.getData2()));
                vCard.addTel(telType);
            }
        }
        if (local.getEmailInfos() != null) {
            for (EmailInfo emailInfo : local.getEmailInfos()) {
                EmailType emailType = new EmailType();
                emailType.setEmail(emailInfo.getData1());
                emailType.addParam(EmailInfo.getEmailType(emailInfo.getData2()));
                vCard.addEmail(emailType);
            }
        }
        if (local.getAddressInfos() != null) {
            for (AddressInfo addressInfo : local.getAddressInfos()) {
                AdrType adrType = new AdrType();
                // The whole formatted address goes into the street field; no other address part is
                // set.
                adrType.setStreetAddress(addressInfo.getData1());
                adrType.addParam(AddressInfo.getAdrType(addressInfo.getData2()));
                vCard.addAdr(adrType);
            }
        }
        if (local.getNickName() != null) {
            NicknameType nicknameType = new NicknameType();
            nicknameType.addNickname(local.getNickName().getData1());
            vCard.setNickname(nicknameType);
        }
        // ORG and TITLE are written independently, so an organization row with only a title yields
        // TITLE without ORG.
        if (local.getOrganizationInfo() != null && local.getOrganizationInfo().getData1() != null) {
            OrgType orgType = new OrgType();
            orgType.setOrgName(local.getOrganizationInfo().getData1());
            vCard.setOrg(orgType);
        }
        if (local.getOrganizationInfo() != null && local.getOrganizationInfo().getData4() != null) {
            TitleType titleType = new TitleType();
            titleType.setTitle(local.getOrganizationInfo().getData4());
            vCard.setTitle(titleType);
        }
        if (local.getWebsiteInfos() != null) {
            for (WebsiteInfo websiteInfo : local.getWebsiteInfos()) {
                vCard.addUrl(new UrlType(websiteInfo.getData1()));
            }
        }
        if (local.getNoteInfo() != null) {
            vCard.addNote(new NoteType(local.getNoteInfo().getData1()));
        }
        VCardWriter vCardWriter = new VCardWriter();
        vCardWriter.setVCard(vCard);
        return vCardWriter.buildVCardString();
    }

    @Override
    public boolean deleteContact(VCardInfo vCardInfo) {
        // Deletes by href without If-Match, so the card is removed whatever its current ETag; any
        // non-2xx status, e.g. 404 for a card already gone, returns false.
        try (Response response = send(resolve(vCardInfo.getHref()), "DELETE", null, null)) {
            return response.isSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    //ETag与本地记下的SYNC2相同即服务器上的名片未变
    @Override
    public boolean equals(VCardInfo cardInfo, LocalContactInfo localContactInfo) {
        return cardInfo.geteTag() != null && cardInfo.geteTag().equals(localContactInfo.getSync2());
    }

    @Override
    public boolean isCardDav() {
        return true;
    }

    //以下为文件服务器备份所用，CardDAV同步由ContactBackupHelper逐项进行，不经过它们
    @Override
    public boolean updateServer(Map<String, LocalContactInfo> localContacts, Map<String, VCardInfo> remoteCards, ContactBackupHelper.ContactBackupCallBack helperCall, int model) {
        return false;
    }

    @Override
    public ContactTaskInfo compare(List<VCardInfo> vCardInfos, List<LocalContactInfo> localContactInfos, long lastUpdatTime) {
        // Returns null rather than an empty task list, so a caller that reaches either compare
        // must handle null.
        return null;
    }

    @Override
    public ContactTaskInfo compare(Map<String, VCard> remoteCards, List<LocalContactInfo> localContacts, long lastUpdateTime) {
        return null;
    }

    @Override
    public boolean compareDav(Map<String, LocalContactInfo> localContacts, VCard card, String name) {
        return false;
    }

    @Override
    public boolean update(Map<String, LocalContactInfo> localContacts, Map<String, VCard> remoteCards, long lastUpdateTime, int model) {
        return false;
    }
}
