package stub;

import cn.bravenex.Trans;
import cn.bravenex.api.config.SystemConfig;
import cn.bravenex.cb.constant.KeyAndType;
import cn.bravenex.cb.domain.Account;
import cn.bravenex.cb.domain.AccountContract;
import cn.bravenex.cb.domain.AccountTemplate;
import cn.bravenex.cb.domain.Contract;
import cn.bravenex.cb.domain.ContractState;
import cn.bravenex.cb.domain.Template;
import cn.bravenex.cb.exception.BusinessException;
import cn.bravenex.cb.service.impl.CipherServiceImpl;
import cn.bravenex.cb.util.ConnectionUtils;
import cn.bravenex.cb.util.JsonUtils;
import cn.bravenex.cb.util.TdcbConfig;
import cn.bravenex.cb.util.ZipUtils;
import cn.bravenex.jbcc.BatchTrans;
import cn.bravenex.jbcc.Connection;
import cn.bravenex.jbcc.DateUtils;
import cn.bravenex.jbcc.Result;
import cn.bravenex.jbcc.net.info.Node;
import cn.bravenex.jbcc.rpc.RPCMessage;
import cn.bravenex.jbcc.rpc.RPCMessage.TargetType;
import cn.bravenex.jbcc.rpc.RPCResult;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the CE network (the contract-engine nodes can't be had here). start() binds one
 * node on each SystemConfig CE address at TdcbConfig's CE port, with the same 4-byte
 * length-prefixed UTF-8 JSON frames as CeNioNet. Each node answers each RPCMessage with one
 * RPCResult built only from the command and the chain stand-in, so that all nodes agree, and
 * signs each record it returns under its node id. deployTemplate is the CE network's deploy step,
 * which this API lacks. Contract attributes are set by args of the form name=value.
 */
public final class CeNodeStub {

    private static final EnumSet<TargetType> CONTRACT_WRITES = EnumSet.of(
        TargetType.CREATE_CONTRACT, TargetType.UPDATE_CONTRACT, TargetType.MIGRATE_CONTRACT);

    private static final EnumSet<TargetType> LEDGER_WRITES = EnumSet.of(
        TargetType.CREATE_CONTRACT, TargetType.RUN_CONTRACT, TargetType.UPDATE_CONTRACT);

    private static boolean started = false;

    private final String id;

    private final String ip;

    private final Connection chain = ConnectionUtils.getConnection();

    private final CipherServiceImpl cipherService = new CipherServiceImpl();

    private CeNodeStub(String ip) {
        this.id = "ce-" + ip;
        this.ip = ip;
    }

    /**
     * Binds the nodes once; later calls do nothing.
     */
    public static synchronized void start() throws InterruptedException {
        if (started) {
            return;
        }
        EventLoopGroup group = new NioEventLoopGroup(0, new DefaultThreadFactory("ce-node", true));
        for (String ip : SystemConfig.getInstance().getCeIpTables()) {
            CeNodeStub node = new CeNodeStub(ip);
            new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline()
                            .addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4))
                            .addLast(new LengthFieldPrepender(4))
                            .addLast(new StringDecoder(CharsetUtil.UTF_8))
                            .addLast(new StringEncoder(CharsetUtil.UTF_8))
                            .addLast(new SimpleChannelInboundHandler<String>() {
                                @Override
                                protected void channelRead0(ChannelHandlerContext ctx, String frame) {
                                    RPCMessage msg = JSON.parseObject(frame, RPCMessage.class);
                                    ctx.writeAndFlush(JSON.toJSONString(node.answer(msg)));
                                }
                            });
                    }
                }).bind(ip, TdcbConfig.getInstance().getCePort()).sync();
        }
        started = true;
    }

    /**
     * Writes a template record and its owner's AT record to the chain stand-in; returns the
     * template record's hash.
     */
    public static String deployTemplate(String owner, String name, String description,
                                        String source) {
        Template template = new Template();
        template.setName(name);
        template.setDescription(description);
        template.setSourceCode(ZipUtils.gZip(source));
        AccountTemplate at = new AccountTemplate();
        at.setAddress(owner);
        at.setTemplateName(name);
        String atType = KeyAndType.getAccountTemplateType(owner);
        Long timestamp = DateUtils.getCurrentTime();
        BatchTrans<Trans> batch = new BatchTrans<>();
        batch.addTransToBatch(Arrays.asList(
            new Trans(KeyAndType.getTemplateKey(name), "T", template.toString(), timestamp),
            new Trans(atType + "_" + name, atType, at.toString(), timestamp)));
        return ConnectionUtils.getConnection().addBatchTrans(batch).getEntity().getTransSet().get(0)
            .getHash();
    }

    private RPCResult<Object> answer(RPCMessage msg) {
        RPCResult<Object> result = new RPCResult<>();
        result.setStatus(Result.Status.SUCCESS);
        try {
            switch (msg.getTargetType()) {
                case REQUEST_NODE:
                    result.setEntity(new Node(id, ip, Node.NodeStatus.METRONOMER));
                    break;
                case QUERY_ATTR:
                    result.setEntity(queryAttr(msg.getCommand()));
                    break;
                default:
                    List<Trans> txs = write(msg.getTargetType(), msg.getCommand());
                    txs.forEach(tx -> tx.setSignMap(new HashMap<>(Collections.singletonMap(id,
                        Trans.sha256Hex(id + tx.getHash())))));
                    result.setEntity(txs);
            }
        } catch (BusinessException e) {
            result.setStatus(Result.Status.FAIL);
            result.setMsg(e.getMessage());
        }
        return result;
    }

    private String queryAttr(Map<String, String> command) throws BusinessException {
        Trans tx = chain.getTransByHash(command.get("contractTxHash")).getEntity();
        if (tx == null || !"CS".equals(tx.getType())) {
            throw new BusinessException("The contract state does not exist.");
        }
        return JsonUtils.fromJson(tx.getData(), ContractState.class).getAttributes()
            .get(command.get("attributeName"));
    }

    /**
     * The records that one contract write stores: a new state, then for some writes a new
     * contract version, the owner's AC record and the operator's AL record.
     */
    private List<Trans> write(TargetType type, Map<String, String> command)
        throws BusinessException {
        String address = command.get("address");
        Account account = read(KeyAndType.getAccountKey(address), Account.class);
        if (account == null) {
            throw new BusinessException("The account does not exist.");
        }
        if (!opens(account, command.get("ksPassword"))) {
            throw new BusinessException("The keystore password is wrong.");
        }
        String name = command.get("contractName");
        Long timestamp = Long.valueOf(command.get("timestamp"));
        Contract contract = read(KeyAndType.getContractKey(name), Contract.class);
        ContractState state = read(KeyAndType.getContractStateKey(name), ContractState.class);
        Map<String, Object> oprMap = new TreeMap<>();
        if (type == TargetType.CREATE_CONTRACT) {
            if (contract != null) {
                throw new BusinessException("The contract name is taken.");
            }
            contract = new Contract();
            contract.setName(name);
            contract.setOwner(address);
            contract.setTemplateName(command.get("templateName"));
            contract.setArgs(base64(command.get("args")));
            // raised to 1 below, as every contract write raises it
            contract.setVersion(0);
            contract.setCreateTime(timestamp);
            state = new ContractState();
            state.setName(name);
            state.setAttributes(new TreeMap<>());
            state.setCompiled(template(command.get("templateName")).getSourceCode());
            assign(state, command.get("args"));
            oprMap.put("CREATE_ARGS", contract.getArgs());
        } else if (contract == null || state == null) {
            throw new BusinessException("The contract does not exist.");
        }
        state.setOperation(type.name().split("_")[0]);
        switch (type) {
            case RUN_CONTRACT:
                if (state.isFrozen()) {
                    throw new BusinessException("The contract is frozen.");
                }
                state.setOperation(command.get("methodName"));
                assign(state, command.get("args"));
                oprMap.put("RUN_ARGS", base64(command.get("args")));
                break;
            case FREEZE_CONTRACT:
            case UNFREEZE_CONTRACT:
                state.setFrozen(type == TargetType.FREEZE_CONTRACT);
                break;
            case UPDATE_CONTRACT:
                String[] syncAttrs = JSON.parseObject(command.get("syncAttrs"), String[].class);
                state.getAttributes().keySet().retainAll(
                    syncAttrs == null ? Collections.emptyList() : Arrays.asList(syncAttrs));
                assign(state, command.get("newArgs"));
                contract.setArgs(base64(command.get("newArgs")));
                oprMap.put("UPDATE_ARGS", contract.getArgs());
                oprMap.put("UPDATE_SYNC_ARGS", base64(command.get("syncAttrs")));
                break;
            case MIGRATE_CONTRACT:
                state.setCompiled(template(command.get("newTemplateName")).getSourceCode());
                contract.setTemplateName(command.get("newTemplateName"));
                break;
            default:
        }
        state.setOperator(address);
        state.setOprMap(oprMap);
        Trans stateTx = new Trans(KeyAndType.getContractStateKey(name), "CS", state.toString(),
            timestamp);
        List<Trans> txs = new ArrayList<>(Collections.singletonList(stateTx));
        if (CONTRACT_WRITES.contains(type)) {
            contract.setVersion(contract.getVersion() + 1);
            contract.setReferenceHash(stateTx.getHash());
            contract.setTimestamp(timestamp);
            txs.add(new Trans(KeyAndType.getContractKey(name), "C", contract.toString(), timestamp));
        }
        if (type == TargetType.CREATE_CONTRACT) {
            AccountContract ac = new AccountContract();
            ac.setAddress(address);
            ac.setContractName(name);
            String acType = KeyAndType.getAccountContractType(address);
            txs.add(new Trans(acType + "_" + name, acType, ac.toString(), timestamp));
        }
        if (LEDGER_WRITES.contains(type)) {
            JSONObject ledger = new JSONObject(true);
            ledger.put("address", address);
            ledger.put("contractName", name);
            ledger.put("referenceHash", stateTx.getHash());
            txs.add(new Trans(KeyAndType.getAccountLedgerKey(address, name),
                KeyAndType.getAccountLedgerType(address), ledger.toJSONString(), timestamp));
        }
        return txs;
    }

    private Template template(String name) throws BusinessException {
        Template template = read(KeyAndType.getTemplateKey(name), Template.class);
        if (template == null) {
            throw new BusinessException("The template does not exist.");
        }
        return template;
    }

    private <T> T read(String key, Class<T> type) {
        Trans tx = chain.getNewTransByKey(key).getEntity();
        return tx == null ? null : JsonUtils.fromJson(tx.getData(), type);
    }

    /**
     * Whether the password opens the keystore kept in the account record.
     */
    private boolean opens(Account account, String ksPassword) {
        try {
            Path file = Files.createTempFile("ce-node-", ".keystore");
            try {
                Files.write(file, Base64.getDecoder().decode(account.getKeyStore()));
                return cipherService.getPublicKeyStr(account.getCrypto(), file.toString(),
                    ksPassword) != null;
            } finally {
                Files.delete(file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Sets the attributes named by args of the form name=value; other args are left out.
     */
    private static void assign(ContractState state, String argsJson) {
        String[] args = JSON.parseObject(argsJson, String[].class);
        for (String arg : args == null ? new String[0] : args) {
            int at = arg.indexOf('=');
            if (at > 0) {
                state.getAttributes().put(arg.substring(0, at), arg.substring(at + 1));
            }
        }
    }

    private static String base64(String json) {
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

}
