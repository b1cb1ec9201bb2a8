'use strict';
// The room's token travels in the URL's fragment and goes back to the TV as a Bearer token.
const token = location.hash.slice(1);
const message = document.getElementById('message');

async function call(request) {
    const response = await fetch('/api', {
        method: 'POST',
        headers: {'Authorization': 'Bearer ' + token, 'Content-Type': 'application/json'},
        body: JSON.stringify(request)
    });
    const answer = await response.json().catch(() => ({}));
    if (!response.ok || !answer.ok) {
        throw new Error(answer.message || 'Không kết nối được với TV (HTTP ' + response.status + ').');
    }
    return answer;
}

// Runs a request and puts its outcome, or its error, on the message line.
async function attempt(work) {
    try {
        message.textContent = await work();
    } catch (error) {
        message.textContent = error.message;
    }
}

function fill(list, entries, pick) {
    list.replaceChildren(...entries.map(([entry, ...content]) => {
        const row = document.createElement('li');
        row.append(...content);
        row.addEventListener('click', () => attempt(() => pick(entry)));
        return row;
    }));
}

async function search() {
    const {items} = await call({type: 'search', query: document.getElementById('query').value});
    fill(document.getElementById('results'), items.map(item => {
        const image = document.createElement('img');
        image.src = 'https://i.ytimg.com/vi/' + encodeURIComponent(item.id) + '/mqdefault.jpg';
        image.alt = '';
        return [item, image, item.title];
    }), async item => {
        await call({type: 'play', id: item.id, title: item.title});
        return 'Đang phát: ' + item.title;
    });
    return items.length ? '' : 'Không tìm thấy bài hát.';
}

async function plans() {
    const answer = await call({type: 'plans'});
    fill(document.getElementById('plans'), answer.plans.map(plan => [plan, plan.label + ' · '
        + (plan.amount ? plan.amount.toLocaleString('vi-VN') + ' ₫' : 'Miễn phí')]), async plan => {
        await call({type: 'buy', plan});
        return 'Xem thanh toán trên TV: gói ' + plan.label;
    });
    return '';
}

document.getElementById('search').addEventListener('submit', event => {
    event.preventDefault();
    attempt(search);
});
document.getElementById('show-plans').addEventListener('click', () => attempt(plans));
attempt(search);
